/*
 * Opens and probes SNMP sessions, then reads device identity through an already open SnmpClient.
 * The isSNMP overloads build a UDP client and prove it answers with one get, returning null when
 * the build or the probe fails. getSystem folds the system group into a model, and getOSVersion
 * guesses an operating system, first from a private enterprise subtree and otherwise by parsing
 * sysDescr text. Every reader lets IOException from the client propagate to the caller.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.models.SnmpSystemModel;

import java.io.IOException;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class SnmpSystem
{

  /**
   * Community-based variant: the probe is a get on ".1". Any exception from construction or probe
   * closes the partly built client and yields null, so callers test for null instead of catching.
   */
  public static SnmpClient isSNMP(String ip, int port, String community, int version, String context)
  {
    SnmpClient retour = null;
    try
    {
      retour = new SnmpClient("udp:" + ip + "/" + Integer.toString(port), community, version, context);
      retour.get(".1");
    }
    catch (Exception e)
    {
      close(retour);
      retour = null;
    }

    return retour;
  }

  /**
   * Same contract with the extra authentication and privacy arguments, but the probe targets
   * sysDescr.0, and the stack trace is printed before the client is closed.
   */
  public static SnmpClient isSNMP(String ip, int port, String community, int version, String context, String authProtocol, String authPassphrase, String privProtocol, String privPassphrase)
  {
    SnmpClient retour = null;
    try
    {
      retour = new SnmpClient("udp:" + ip + "/" + Integer.toString(port), community, version, context, authProtocol, authPassphrase, privProtocol, privPassphrase);
      retour.get(".1.3.6.1.2.1.1.1.0");
      System.out.println("IS SNMP 1.3.6.1.2.1.1.1.0");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      close(retour);
      retour = null;
    }

    return retour;
  }

  /**
   * Null-safe, so it can be called after a failed constructor; an IOException from close is
   * swallowed.
   */
  private static void close(SnmpClient client)
  {
    try
    {
      if (client != null)
        client.close();
    }
    catch (IOException e)
    {
    }
  }
  
  /**
   * True when the walk under the given OID returns at least one binding.
   */
  public static boolean isSnmpCapable(SnmpClient snmp, String oid) throws IOException
  {
    List<VariableBinding> snapshot = snmp.walk(oid);
    return snapshot.size() > 0;
  }

  public static SnmpSystemModel getSystem(SnmpClient snmp) throws IOException
  {
    SnmpSystemModel entry = new SnmpSystemModel();

    // RFC1213-MIB::system

    String oid = ".1.3.6.1.2.1.1";
    List<VariableBinding> snapshot = snmp.walk(oid);
    for (VariableBinding vb : snapshot)
    {
      // The system prefix has seven arcs, so arc 7 is the column: .1.3.6.1.2.1.1.5.0 fills
      // sysName. Unmatched columns leave the model's fields unset.
      switch (vb.getOid().get(7))
      {
        case 1:
          entry.sysDescr = vb.getVariable().toString();
          break;
        case 2:
          entry.sysObjectID = vb.getVariable().toString();
          break;
        case 3:
          entry.sysUpTime = vb.getVariable().toString();
          break;
        case 4:
          entry.sysContact = vb.getVariable().toString();
          break;
        case 5:
          entry.sysName = vb.getVariable().toString();
          break;
        case 6:
          entry.sysLocation = vb.getVariable().toString();
          break;
        case 7:
          entry.sysServices = vb.getVariable().toString();
          break;

      }
    }

    return entry;
  }

  public static String getCdpDeviceId(SnmpClient snmp) throws IOException
  {
    String oid = ".1.3.6.1.4.1.9.9.23.1.3.4.0";
    VariableBinding vb = snmp.get(oid);

    // Returns the variable's string form as it comes, with no filtering of placeholder values.
    return vb.getVariable().toString();
  }

  /**
   * Returns a four-slot array: type, subtype, sub-version and a readable name. Combinations the
   * switch does not map leave the name as "".
   */
  public static String[] getOSVersion(SnmpClient snmp) throws IOException
  {
    /*
        [0] OSType
        [1] OSSubType
        [2] OSSubVersion
        [3] OSHumanType
     */

    String[] retour =
    {
      null, // OSType
      "", // OSSubType
      "", // OSSubVersion
      "" // OSHumanType
    };

    VariableBinding vb = null;
    String oid = ".1.3.6.1.4.1.77.1.1.1.0";
    vb = snmp.get(oid);

    if (vb != null)
    {
      retour[0] = vb.getVariable().toString();
    }

    // The subtree counts as present unless its text is null, "noSuchObject" or "Null"; only then
    // are the two sibling objects read and matched.
    if (retour[0] != null && !retour[0].equals("noSuchObject") && !retour[0].equals("Null"))
    {

      oid = ".1.3.6.1.4.1.77.1.1.2.0";
      vb = snmp.get(oid);
      retour[1] = vb.getVariable().toString();

      oid = ".1.3.6.1.4.1.77.1.1.3.0";
      vb = snmp.get(oid);
      retour[2] = vb.getVariable().toString();

      switch (retour[0])
      {
        case "5":
          switch (retour[1])
          {
            case "0":
              retour[3] = "Windows 2000";
              break;
            case "1":
              retour[3] = "Windows XP";
              break;
            case "2":
              break;
          }
          break;
        case "10":
          switch (retour[1])
          {
            case "0":
              break;
          }
          break;
        case "6":
          switch (retour[1])
          {
            case "0":
              // The sub-version string selects between two names for the same type and subtype:
              // "03:00:00:00" gives "Windows Server 2008", anything else "Windows Vista".
              switch (retour[2])
              {
                case "03:00:00:00":
                case "2b:00:00:00":
                  retour[3] = "Windows Server 2008";
                  break;
                default:
                  retour[3] = "Windows Vista";
              }

              break;
            case "1":
              switch (retour[2])
              {
                case "03:00:00:00":
                case "07:00:00:00":
                  retour[3] = "Windows Server 2008 R2";
                  break;
                default:
                  retour[3] = "Windows 7";
              }

              break;
            case "2":
              break;
            case "3":
              switch (retour[2])
              {
                case "03:00:00:00":
                case "07:00:00:00":
                  retour[3] = "Windows Server 2012 R2";
                  break;
                default:
                  retour[3] = "Windows 8.1";
              }
              break;
          }
          break;
        default:
          break;
      }

    }
    else
    {

      // Resets slot 0 so the fallback path never returns null in it.
      retour[0] = "";
      oid = ".1.3.6.1.2.1.1.1.0";
      vb = snmp.get(oid);

      String desc = vb.getVariable().toString();

      // "Linux h 2.6.32-431.el6.x86_64 #1" has token 2 "2.6.32-431.el6.x86_64", giving name
      // "Entreprise Linux 6"; its five dot parts give type "2", subtype "6" and " 64 bits".
      if (desc.startsWith("Linux"))
      {
        String[] spli = desc.split(" ");

        if (spli.length > 3)
        {
          retour[2] = spli[2];
          if (spli[2].contains("centos"))
          {
            retour[3] = "Centos ";
          }
          if (spli[2].contains("el5"))
          {
            retour[3] += "Entreprise Linux 5";
          }
          if (spli[2].contains("el6"))
          {
            retour[3] += "Entreprise Linux 6";
          }
          if (spli[2].contains("el7"))
          {
            retour[3] += "Entreprise Linux 7";
          }

          String[] spli2 = spli[2].split("\\.");
          if (spli2.length > 4)
          {
            retour[0] = spli2[0];
            retour[1] = spli2[1];
            retour[3] += spli2[spli2.length - 1].equalsIgnoreCase("x86_64") ? " 64 bits" : " 32 bits";
          }
        }
      }
      // Each ", " segment containing "Version" overwrites the name; in "Version 12.2(55)" the
      // second word splits into type "12" and subtype "2(55)", and parse errors are ignored.
      if (desc.startsWith("Cisco"))
      {
        String[] spli = desc.split(", ");

        if (spli.length > 1)
        {
          for (String s : spli)
          {
            if (s.contains("Version"))
            {
              retour[3] = s;
              try
              {
                String[] ver = s.split(" ")[1].split("\\.");
                retour[0] = ver[0];
                retour[1] = ver[1];
              } catch (Exception e)
              {
              }

            }
          }
        }
        else
        {
          retour[3] = "Cisco" + desc.substring(desc.indexOf("Version "));
        }
      }
      if (desc.startsWith("Isilon"))
      {
        String[] spli = desc.split(" ");
        for (String s : spli)
        {
          // Integer.decode on the character after "v" filters tokens, so "v8.1.2" gives name
          // "Isilonv8.1.2", type "8" and subtype "1", while a bare "v" or "vendor" is skipped; the
          // last matching token wins.
          if (s.startsWith("v"))
          {
            try
            {
              // Only accept "v" followed by a digit
              Integer.decode(s.substring(1, 2));

              retour[3] = "Isilon" + s;

              try
              {
                String[] ver = s.substring(1).split("\\.");
                retour[0] = ver[0];
                retour[1] = ver[1];
              } catch (Exception e)
              {
              }

            }
            catch (Exception e)
            {

            }
          }
        }
      }
    }

    return retour;
  }

}
