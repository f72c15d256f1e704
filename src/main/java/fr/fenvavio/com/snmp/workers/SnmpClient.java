/*
 * Wraps an snmp4j Snmp session bound to one agent address and offers GET, SET and subtree WALK
 * calls. Each constructor stores the settings, then start() opens a UDP transport, builds the Snmp
 * instance and derives one Target from the version: a community target for v1/v2c or a USM user
 * target for v3. Every request reuses that target and session. With version 3, GET, SET and walk's
 * first PDU are ScopedPDUs carrying the optional context name, while the v1/v2c constructor folds
 * a context into the community string. walk blocks the caller until TreeUtils reports completion.
 * close() releases the session.
 */
package fr.fenvavio.com.snmp.workers;

import fr.fenvavio.com.snmp.SnmpHost;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP SET / GET / WALK client
 */
public class SnmpClient {
    private static final Logger _log = LoggerFactory.getLogger(SnmpClient.class);

    /**
     * Created in start(); close() checks for null in case it was never assigned.
     */
    private Snmp snmp = null;
    private String address = null;
    private String community = null;
    /**
     * The v1/v2c constructor accepts only 1 or 2, while the other constructor stores whatever it
     * is given.
     */
    private int version = 1;
    /**
     * Built once in start() and reused by every get, set and walk.
     */
    private Target target;
    /**
     * Defaults kept when the constructor gets null or an unrecognised protocol name.
     */
    private OID _authProtocol = AuthMD5.ID;
    private String _authPassphrase;
    private OID _privProtocol = PrivAES128.ID;
    private String _privPassphrase;
    /**
     * Context name for scoped PDUs and walk's PDU factory; stays null when none is given.
     */
    private OctetString _context;
    
    /**
     * Set only on the v3 path of getTarget and shared by the USM and TSM created there.
     */
    private OctetString localEngineId;

    public SnmpClient(String address, String user, int version, String context, String authProtocol,
                      String authPassphrase, String privProtocol, String privPassphrase) throws IOException {
        // These fields must be set before start(), because getTarget reads the version, address,
        // user name and passphrases.
        this.address = address;
        this.community = user;
        this.version = version;
        _authPassphrase = authPassphrase;
        _privPassphrase = privPassphrase;
        if (context != null)
            _context = new OctetString(context);

        // Names are matched case-sensitively; "AuthSHA1" and "AuthSHA" both select SHA, and any
        // other name leaves MD5.
        if (authProtocol != null) {
            switch (authProtocol) {
                case "AuthMD5":
                    _authProtocol = AuthMD5.ID;
                    break;
                case "AuthSHA1":
                case "AuthSHA":
                    _authProtocol = AuthSHA.ID;
                    break;
            }
        }

        // An unrecognised name such as "PrivAES" keeps the AES-128 default.
        if (privProtocol != null) {
            switch (privProtocol) {
                case "PrivDES":
                    _privProtocol = PrivDES.ID;
                    break;
                case "PrivAES128":
                    _privProtocol = PrivAES128.ID;
                    break;
                case "PrivAES192":
                    _privProtocol = PrivAES192.ID;
                    break;
                case "PrivAES256":
                    _privProtocol = PrivAES256.ID;
                    break;
                case "Priv3DES":
                    _privProtocol = Priv3DES.ID;
                    break;
            }
        }
        start();
    }

    /**
     * With community "public" and context "2", the community sent becomes "public@2". Any version
     * other than 1 or 2 throws before a socket is opened.
     */
    public SnmpClient(String address, String community, int version, String context) throws Exception {
        this.address = address;
        this.community = community;
        if (context != null)
            this.community += "@" + context;
        if (version > 0 && version < 3)
            this.version = version;
        else
            throw new Exception("SNMP version error");

        start();
    }

    /**
     * Closes the session if the client is finalized without an explicit close().
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    public void close() throws IOException {
        if (snmp != null)
            snmp.close();
    }

    /**
     * Order matters: snmp must exist before getTarget, because its v3 path adds the user through
     * snmp.getUSM(). listen() then starts receiving replies on the UDP socket.
     */
    private void start() throws IOException {
        TransportMapping transport = new DefaultUdpTransportMapping();
        snmp = new Snmp(transport);

        target = getTarget();
        transport.listen();
    }

    public VariableBinding get(String oid) throws IOException {
        return get(new OID(oid));
    }

    /**
     * Returns the first binding of the reply; get(OID[]) has already thrown if no reply came.
     */
    private VariableBinding get(final OID oid) throws IOException {
        ResponseEvent event = get(new OID[]{oid});
        return event.getResponse().get(0);
    }

    /**
     * Returns true only when the agent answers with noError; a timeout, a null response PDU, an
     * error status or an unknown type name all give false.
     */
    public boolean set(String oid, String type, String value) throws IOException {
        boolean retour = false;
        PDU requestPDU;
        if (version == 3) {
            requestPDU = new ScopedPDU();
            if (_context != null)
                ((ScopedPDU) requestPDU).setContextName(_context);
        } else {
            requestPDU = new PDU();
        }
        Variable var = null;
        try {
            // Type names match case-insensitively. For type "Integer32" with value "abc", the
            // NumberFormatException is logged and var stays null, so the method returns false just
            // below.
            if (type.equalsIgnoreCase("Integer32")) {
                var = new Integer32(Integer.valueOf(value));
            } else if (type.equalsIgnoreCase("Unsigned32")) {
                var = new UnsignedInteger32(Long.valueOf(value));
            } else if (type.equalsIgnoreCase("OCTET STRING")) {
                var = new OctetString(value);
            } else if (type.equalsIgnoreCase("IpAddress")) {
                var = new IpAddress(value);
            }
        } catch (Exception e) {_log.error("SnmpSet",e);}
        if (var == null) {
            _log.error("Unable to generate value type : {}, with value : {}", type, value);
            return false;
        }
        VariableBinding varBind = new VariableBinding(new OID(oid), var);
        requestPDU.add(varBind);
        requestPDU.setType(PDU.SET);
        requestPDU.setRequestID(new Integer32(1));
        // Blocks until the agent answers or the target's retry and timeout run out.
        ResponseEvent response = snmp.set(requestPDU, target);
        if (response != null) {
            PDU responsePDU = response.getResponse();

            if (responsePDU != null) {

                int errorStatus = responsePDU.getErrorStatus();
                String errorStatusText = responsePDU.getErrorStatusText();

                if (errorStatus == PDU.noError) {
                    System.out.println("Snmp Set Response = " + responsePDU.getVariableBindings());
                    retour = true;
                } else {
                    _log.error("Error: Request Failed, Status : {}, Text : {}",
                            errorStatus, errorStatusText);
                }
            } else {
                _log.error("Error: Response PDU is null");
            }
        } else {
            _log.error("Error: Agent Timeout... ");
        }
        return retour;
    }


    /**
     * Base request for walk: GETNEXT by default, scoped with the context name when the version is
     * 3.
     */
    private PDU createPDU() {
        PDU request;
        if (version == 3) {
            request = new ScopedPDU();
            if (_context != null)
                ((ScopedPDU) request).setContextName(_context);
        } else {
            request = new PDU();
        }
        request.setType(PDU.GETNEXT);
        return request;
    }

    public List<VariableBinding> walk(String oid) throws IOException {
        return walk(new OID(oid));
    }

    public List<VariableBinding> walk(String oid, boolean bulk) throws IOException {
        return walk(new OID(oid), bulk);
    }

    /**
     * Defaults to a GETNEXT walk.
     */
    public List<VariableBinding> walk(final OID oid) throws IOException {
        return walk(oid, false);
    }

    /**
     * Collects each binding under oid into a list in arrival order. An error or an interruption
     * ends the walk early and returns whatever was gathered, possibly an empty list.
     */
    public List<VariableBinding> walk(final OID oid, final boolean bulk) throws IOException {
        final List<VariableBinding> snapshot = new LinkedList<VariableBinding>();
        PDU request = createPDU();
        // SNMP v1 has no GETBULK, so with v1 a bulk request falls back to GETNEXT.
        if (bulk && version != 1)
            request.setType(PDU.GETBULK);
        request.add(new VariableBinding(oid));
        request.setNonRepeaters(0);
        final OID rootOID = request.get(0).getOid();

        // TreeUtils builds its own follow-up requests from this factory, so the context name and
        // PDU type are set on it as well.
        DefaultPDUFactory dpf = new MyDefaultPDUFactory();
        dpf.setContextName(_context);
        if (bulk && version != 1)
            dpf.setPduType(PDU.GETBULK);
        TreeUtils treeUtils = new TreeUtils(snmp, dpf);
        TreeListener treeListener = new TreeListener() {

            // Appends each event's bindings in the order they arrive.
            public boolean next(TreeEvent e) {
                if (e.getVariableBindings() != null) {
                    VariableBinding[] vbs = e.getVariableBindings();

                    for (int i = 0; i < vbs.length; i++) {
                        if (snapshot != null) {
                            snapshot.add(vbs[i]);
                        }
                    }
                }
                // Returning true asks TreeUtils to keep walking.
                return true;
            }

            public void finished(TreeEvent e) {
                if (e.getVariableBindings() != null && e.getVariableBindings().length > 0) {
                    // The final event may still carry bindings to keep
                    next(e);
                }
                // Errors are only logged at debug level; the caller just gets a shorter list.
                if (e.isError()) {
                    _log.debug("Error during walk: " + e.getErrorMessage());
                    _log.debug(" -> " + address + " v" + version + " " + community + " - " + oid.format());
                }
                // Inside the anonymous class, this is the listener itself, the same monitor the
                // calling thread waits on.
                synchronized (this) {
                    notify();
                }
            }

            public boolean isFinished() {
                // Never ends the walk by itself; completion comes only through finished().
                return false;
            }
        };
        // The caller holds the listener's monitor from before getSubtree until wait() releases it.
        // This keeps finished() on another thread from notifying before the caller is waiting.
        synchronized (treeListener) {

            treeUtils.getSubtree(target, rootOID, null, treeListener);
            try {
                treeListener.wait();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and returns the partial snapshot instead of
                // throwing.
                Thread.currentThread().interrupt();
            }
        }
        return snapshot;
    }

    /**
     * Sends one GET carrying all the given OIDs. It throws RuntimeException when there is no event
     * or no response PDU, for example after the timeout and its retry, so callers never see a null
     * reply.
     */
    public ResponseEvent get(OID oids[]) throws IOException {
        PDU request;
        if (version == 3) {
            request = new ScopedPDU();
            if (_context != null)
                ((ScopedPDU) request).setContextName(_context);
        } else {
            request = new PDU();
        }
        for (OID oid : oids) {
            request.add(new VariableBinding(oid));
        }
        request.setType(PDU.GET);
        ResponseEvent event = snmp.send(request, target);
        if (event != null && event.getResponse() != null) {
            return event;
        }
        throw new RuntimeException("No response from the server");
    }

    /**
     * Any version other than 1 or 2 takes the v3 path.
     */
    private Target getTarget() {
        Address targetAddress = GenericAddress.parse(this.address);
        if (version == 1 || version == 2) {
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString(this.community));
            target.setAddress(targetAddress);
            // One retry with a 500 ms timeout means a silent agent costs about one second per
            // request.
            target.setRetries(1);
            target.setTimeout(500); // 500ms=0.5s
            if (version == 1)
                target.setVersion(SnmpConstants.version1);
            if (version == 2)
                target.setVersion(SnmpConstants.version2c);
            return target;
        } else {
            // snmp4j 3 registers no protocol until asked, and leaves MD5, SHA-1 and 3DES out of its defaults
            SecurityProtocols.getInstance().addDefaultProtocols();
            SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
            SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthSHA());
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
            // Each client creates its own local engine ID here.
            localEngineId = new OctetString(MPv3.createLocalEngineID());
            // The USM is built with engine boots set to 0.
            USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);

            // Registered on the process-wide SecurityModels singleton, so every client in the JVM
            // shares these registrations.
            SecurityModels.getInstance().addSecurityModel(usm);

            // Create Target
            OctetString securityName = new OctetString(this.community);
          SecurityModels.getInstance().addSecurityModel(new TSM(localEngineId, false));
            UserTarget target = new UserTarget();
            target.setAddress(GenericAddress.parse(this.address));
          // The security level follows from the passphrases, which must be non-null here. Both
          // empty gives NOAUTH_NOPRIV, an empty privacy passphrase alone gives AUTH_NOPRIV, and
          // anything else gives AUTH_PRIV.
          if ((_privPassphrase.isEmpty() && (_authPassphrase.isEmpty()))) {
              target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
              // The user is added under its own name, with no protocols or keys, to this session's
              // USM.
              snmp.getUSM().addUser(securityName,
                      new UsmUser(securityName, null,null,null, null));
            _log.info("SNMP v3 NOAUTH_NOPRIV");
            }else if (_privPassphrase.isEmpty()) {
                OctetString authPassphrase = new OctetString(_authPassphrase);
              snmp.getUSM().addUser(securityName,
                    new UsmUser(securityName, _authProtocol, authPassphrase,null, null));
                target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
            _log.info("SNMP v3 AUTH_NOPRIV "+_authProtocol.toDottedString());
            } else {
                OctetString authPassphrase = new OctetString(_authPassphrase);
                OctetString privPassphrase = new OctetString(_privPassphrase);
                snmp.getUSM().addUser(securityName,
                        new UsmUser(securityName, _authProtocol, authPassphrase, _privProtocol, privPassphrase));
                target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                _log.info("SNMP v3 AUTH_PRIV ");
            }
            // The target names the same user that was added to the USM, which links requests to
            // that user's settings.
            target.setSecurityName(securityName);

            // Set the REQUEST version
          target.setVersion(3);
          // Same single retry and 500 ms timeout as the community target.
          target.setRetries(1);
          target.setTimeout(500); // 500ms=0.5s
          return target;
        }
    }


    /**
     * Scans the local machine on port 161 with community "public" over v2 through SnmpHost, then
     * stops the JVM with exit code 0.
     */
    public static void main(String[] args) throws Exception {

        SnmpHost host = new SnmpHost("127.0.0.1", 161, "public", 2);
        host.scanHost();
        System.exit(0);
        
        System.out.println("V2 ====>");
        SnmpClient sc = new SnmpClient("udp:10.49.0.10/161", "community-placeholder", 2, null);
        System.out.println(sc.get(".1.0.8802.1.1.2.1.3.3.0"));
        System.out.println(sc.walk(".1.3.6.1.2.1.2"));
        
        System.out.println("V3 ====>");
        sc = new SnmpClient("udp:10.49.0.10/161", "snmp-user", 3, null, "AuthMD5", "passphrase-placeholder", "PrivAES128", "passphrase-placeholder");
        System.out.println(sc.get(".1.0.8802.1.1.2.1.3.3.0"));
        System.out.println(sc.walk(".1.3.6.1.2.1.2"));
        System.out.println(sc.walk(".1.3.6.1.2.1.17.1.4.1.2"));
        
        System.out.println("V2 ====> context");
        sc = new SnmpClient("udp:10.49.0.10/161", "community-placeholder", 2, "2");
        System.out.println(sc.get(".1.0.8802.1.1.2.1.3.3.0"));
        System.out.println(sc.walk(".1.3.6.1.2.1.2"));
        System.out.println(sc.walk(".1.3.6.1.2.1.17.1.4.1.2"));
        
        System.out.println("V3 ====> context");
        sc = new SnmpClient("udp:10.49.0.10/161", "snmp-user", 3, "vlan-2", "AuthMD5", "passphrase-placeholder", "PrivAES128", "passphrase-placeholder");
        System.out.println(sc.get(".1.0.8802.1.1.2.1.3.3.0"));
        System.out.println(sc.walk(".1.3.6.1.2.1.2"));
        System.out.println(sc.walk(".1.3.6.1.2.1.17.1.4.1.2"));

    }
}
