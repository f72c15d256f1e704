/*
 * Extends the snmp4j default PDU factory; SnmpClient.walk passes it to TreeUtils with its context
 * name set, so that walk requests can carry that context.
 */
package fr.fenvavio.com.snmp.workers;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.util.DefaultPDUFactory;

public class MyDefaultPDUFactory extends DefaultPDUFactory {
    // Copies the factory's context engine ID and context name onto scoped PDUs
    protected void applyContextInfoToScopedPDU(PDU pdu)
    {
        // Plain PDUs, as used for v1 and v2c, pass through unchanged, and a null factory value
        // leaves the PDU's own field as it was.
        if (pdu instanceof ScopedPDU) {
            final ScopedPDU scopedPDU = (ScopedPDU) pdu;
            if (super.getContextEngineID() != null) {
                scopedPDU.setContextEngineID(super.getContextEngineID());
            }

            if (super.getContextName() != null) {
                scopedPDU.setContextName(super.getContextName());
            }
        }
    }

}
