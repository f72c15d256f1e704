/*
 * Walks the HOST-RESOURCES-MIB storage table with the given SnmpClient and folds the bindings into
 * one SnmpStorageModel per row, keyed by row index; each row's fields are filled in column by
 * column as the walk returns them.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpStorageModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpStorage
{



  public static HashMap<Integer, SnmpStorageModel> getStorages(SnmpClient snmp) throws IOException
  {
    HashMap<Integer, SnmpStorageModel> entry = new HashMap<>();

    //----- HOST-RESOURCES-MIB::hrStorageEntry

    String oid = ".1.3.6.1.2.1.25.2.3.1";

    List<VariableBinding> snapshot = snmp.walk(oid);
    for (VariableBinding vb : snapshot)
    {
      // The walked prefix has ten arcs, so arc 10 is the column and arc 11 the row:
      // .1.3.6.1.2.1.25.2.3.1.3.7 sets desc on row 7, and columns other than 2 to 6 are ignored.
      int index = vb.getOid().get(11);
      if (!entry.containsKey(index))
      {
        entry.put(index, new SnmpStorageModel());
      }
      SnmpStorageModel myStorage = entry.get(index);
      myStorage.hrStorageIndex = index;

      switch (vb.getOid().get(10))
      {

        case 2:
          // Strips the type-OID prefix and then every dot, so "1.3.6.1.2.1.25.2.1.4" becomes "4",
          // which is used as an index into hrType.values(); non-numeric or out-of-range text falls
          // back to other.
          String val = vb.getVariable().toString().replace("1.3.6.1.2.1.25.2.1", "").replace(".", "");
          try
          {
            myStorage.type = SnmpStorageModel.hrType.values()[Integer.parseInt(val)];
          }
          catch (Exception e)
          {
            myStorage.type = SnmpStorageModel.hrType.other;
          }
          break;
        case 3:
          myStorage.desc = vb.getVariable().toString();
          break;
        case 4:
          myStorage.allocationUnits = vb.getVariable().toLong();
          break;
        case 5:
          entry.get(index).size = vb.getVariable().toLong();
          break;
        case 6:
          entry.get(index).used = vb.getVariable().toLong();
          break;
      }

    }

    return entry;
  }

}
