/*
 * Reads two scalar values from a Dell OpenManage agent, each with a single GET, and reduces each
 * one to a boolean.
 */
package fr.fenvavio.com.snmp.workers;

import java.io.IOException;

import org.snmp4j.smi.VariableBinding;

public class SnmpDellOpenManage {

    public static boolean getIntrusionState(SnmpClient snmp) throws IOException {
        String oid = "1.3.6.1.4.1.674.10892.1.300.70.1.5.1.1";
        VariableBinding vb = snmp.get(oid);
        // True only when the value's text equals "3"; if the agent does not answer, get throws
        // instead of returning false.
        return vb.getVariable().toString().equalsIgnoreCase("3");
    }

    public static boolean getPowerRedundancyState(SnmpClient snmp) throws IOException {
        String oid = "1.3.6.1.4.1.674.10892.1.600.10.1.8.1.1";
        VariableBinding vb = snmp.get(oid);
        return vb.getVariable().toString().equalsIgnoreCase("3");

    }
}
