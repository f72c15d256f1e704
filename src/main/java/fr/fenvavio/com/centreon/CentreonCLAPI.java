/*
 * Drives an external command-line configuration tool by building argument arrays that carry the
 * tool path and credentials, and parses its export output into an in-memory model. Object commands
 * either start one child process each, or, between startCommandBuffer and stopCommandBuffer, are
 * queued as "OBJECT;ACTION;values" lines that are later written to a file and fed to the tool's
 * import mode. Export, import and poller actions run through execWithTimeout, which records the
 * child in currentProcess so terminateCurrentProcess can kill it. getConfiguration reads the
 * export line by line into CentreonConfiguration, then copies SNMP community and version from host
 * templates down to templates and hosts. Static helpers rewrite free text into names and
 * descriptions with accents and some punctuation removed.
 */
package fr.fenvavio.com.centreon;

import fr.fenvavio.com.snmp.SnmpHost;
import fr.fenvavio.common.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps one tool path and one set of credentials for every command line it builds.
 * The fields bufferCommand, commandsBuffer and currentProcess change from call to call, so what a
 * method does depends on the calls made on the same instance before it.
 */
public class CentreonCLAPI {

    private final String clapiBinPath;
    /**
     * Sent as the argument after -u on every command line.
     */
    private final String user;
    /**
     * Sent as a plain argument after -p on every command line; execObjectCommand replaces it with
     * asterisks only when it builds a failure message.
     */
    private final String password;
    /**
     * When true, each command line ends with "-s"; when false, an empty string argument fills that
     * last slot, so the array length does not change.
     */
    private final boolean useSHA1;

    public CentreonCLAPI(String clapiBinPath, String user, String password, boolean useSHA1) {
        this.clapiBinPath = clapiBinPath;
        this.user = user;
        this.password = password;
        this.useSHA1= useSHA1;
    }

    /**
     * Leaves the path and credentials null. Such an instance can queue commands while buffering is
     * on, use the nested types or call the static helpers, but any call that starts the tool
     * fails, because ProcessBuilder.start and Runtime.exec reject null elements with a
     * NullPointerException.
     */
    public CentreonCLAPI(){
        this.clapiBinPath = null;
        this.user = null;
        this.password = null;
        this.useSHA1= false;
    }

    /**
     * Joins every remaining line of the reader and ends each with "\n", so any non-empty result
     * ends with a newline and "\r\n" endings come out as "\n". An empty stream gives "". It is
     * used only by execObjectCommand, after the child has exited.
     */
    private String br2string(BufferedReader input) throws IOException {
        StringBuilder retour = new StringBuilder();
        String line;
        while ((line = input.readLine()) != null) {
            retour.append(line);
            retour.append("\n");
        }
        return retour.toString();
    }

    /**
     * While true, execObjectCommand only appends its command line to commandsBuffer and reports
     * "Success" without running the tool. execCommand, execExport and execImport ignore this flag.
     */
    boolean bufferCommand = false;
    /**
     * Queued lines, in the order they were added. execObjectCommand skips a line that is already
     * present. The list is emptied only after stopCommandBuffer succeeds, or replaced through
     * setCommandsBuffer.
     */
    private List<String> commandsBuffer = new ArrayList<String>();

    /**
     * Only switches the mode. Lines left over from an earlier stopCommandBuffer that failed stay
     * in the list and are written again with the next batch.
     */
    public void startCommandBuffer() {
        bufferCommand = true;
    }

    /**
     * Buffering is switched off first, so later calls run at once even if this call fails. The
     * lines are joined with '\n' and written to a fixed file, and the tool imports that file when
     * apply is true. The list is cleared and true returned only if the write and the optional
     * import both finish. Otherwise the exception is printed, the list is kept and false is
     * returned. With apply false the file is written and the list cleared, but nothing runs.
     * Example: ["HG;ADD;g1;d", "HG;setparam;g1;hg_activate;1"] gives a two-line file, each line
     * ending in a newline.
     */
    public boolean stopCommandBuffer(boolean apply) {
        boolean retour = false;
        bufferCommand = false;
        // A fixed path, so each call overwrites the file written by the previous one.
        String filename = "/tmp/importCentreonNNI.conf";
        StringBuffer sb = new StringBuffer();
        for (String s : commandsBuffer) {
            sb.append(s).append('\n');
        }
        try {
            // The file has to exist before execImport runs, because the tool receives only its
            // path.
            FileUtils.writeFileStringContent(filename, sb.toString());
            if (apply) {
                // execImport throws when the tool exits with a non-zero code or the 300 s limit is
                // reached. That lands in the catch below, so the list is not cleared.
                execImport(filename);
            }
            // Reached only after a successful write and import, so a failed batch stays queued.
            commandsBuffer.clear();
            retour = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retour;
    }

    /**
     * Runs a list supplied by the caller straight through the import mode, whatever the buffering
     * state. The parameter hides the field of the same name, which this method does not touch.
     * tempDir is joined to the file name as is, so it must end with a separator: "/tmp/" gives
     * "/tmp/execCommands.clapi". The method returns true only when the write and the import both
     * complete, and it discards the import output.
     */
    public boolean execCommands(List<String> commandsBuffer, String tempDir) {
        boolean retour = false;
        String filename = tempDir + "execCommands.clapi";
        StringBuffer sb = new StringBuffer();
        for (String s : commandsBuffer) {
            sb.append(s).append('\n');
        }
        try {
            FileUtils.writeFileStringContent(filename, sb.toString());
            execImport(filename);
            retour = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retour;
    }

    /**
     * Same as the three-argument form with a 10 second limit.
     */
    private String execCommand(String command, String arg) throws CentreonCLAPIException {
        return execCommand(command, arg, 10);
    }

    /**
     * Runs a tool action given by -a with no -o object, as the poller methods need. It goes
     * through execWithTimeout, so the child is time-limited and recorded in currentProcess. Every
     * exception, including a CentreonCLAPIException from execWithTimeout, is wrapped in a new
     * CentreonCLAPIException, so the original message is found as its cause.
     */
    private String execCommand(String command, String arg, int timeout) throws CentreonCLAPIException {
        String retour = "Success";
        try {

            // Always ten elements. When arg is empty, two empty strings take the place of "-v" and
            // its value. Example: POLLERLIST with arg "" gives path, -u, user, -p, password, -a,
            // POLLERLIST, "", "", then "-s" or "".
            String[] exec = new String[]{clapiBinPath, "-u", user, "-p", password, "-a", command,
                    arg.isEmpty() ? "" : "-v",
                    arg.isEmpty() ? "" : arg,
                    (useSHA1 ? "-s" : "")};
            ProcessBuilder builder = new ProcessBuilder(exec);
            retour = execWithTimeout(builder, timeout);
        } catch (Exception e) {
            throw new CentreonCLAPIException(e);
        }
        return retour;
    }

    /**
     * Mutable holder filled by the export parsers; the public fields and the getters and setters
     * reach the same data. name is also the key under which the parsers store the object.
     * templates holds template names in the order the export lists them, and updateTemplate
     * resolves them against the template map. services is keyed by service name.
     */
    public static class HostConfiguration {
        public HostConfiguration() {
        }

        public String name;
        public String ipaddress;
        public String snmpCommunity;
        public String snmpVersion;
        /**
         * Starts false. The parsers set it true only for a host_activate line whose value equals
         * "1", ignoring case, and never set it on template objects.
         */
        public boolean active = false;
        /**
         * Not assigned by the parsing code in this class; only setSh changes it.
         */
        public SnmpHost sh = null;
        /**
         * Duplicate names are kept, and their order matters: in updateTemplate the first template
         * that has a value wins.
         */
        public List<String> templates = new ArrayList<String>();
        public Map<String, ServiceConfiguration> services = new HashMap<String, ServiceConfiguration>();
        /**
         * Set only by getConfiguration, from a host_passive_checks_enabled line equal to "1"; the
         * deprecated parser leaves it false.
         */
        public boolean hostPassiveChecksEnabled;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIpaddress() {
            return ipaddress;
        }

        public void setIpaddress(String ipaddress) {
            this.ipaddress = ipaddress;
        }

        public String getSnmpCommunity() {
            return snmpCommunity;
        }

        public void setSnmpCommunity(String snmpCommunity) {
            this.snmpCommunity = snmpCommunity;
        }

        public String getSnmpVersion() {
            return snmpVersion;
        }

        public void setSnmpVersion(String snmpVersion) {
            this.snmpVersion = snmpVersion;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public SnmpHost getSh() {
            return sh;
        }

        public void setSh(SnmpHost sh) {
            this.sh = sh;
        }

        public List<String> getTemplates() {
            return templates;
        }

        public void setTemplates(List<String> templates) {
            this.templates = templates;
        }

        public Map<String, ServiceConfiguration> getServices() {
            return services;
        }

        public void setServices(Map<String, ServiceConfiguration> services) {
            this.services = services;
        }

        public boolean isHostPassiveChecksEnabled() {
            return hostPassiveChecksEnabled;
        }

        public void setHostPassiveChecksEnabled(boolean hostPassiveChecksEnabled) {
            this.hostPassiveChecksEnabled = hostPassiveChecksEnabled;
        }

        /**
         * Builds a header line with the host name, then one " - name" line for each active
         * service. Services come in HashMap order, not export order. Example: host sw1 with Ping
         * active and CPU inactive gives "DAT de l'équipement sw1\n - Ping\n". Services created by
         * SERVICE;ADD stay out until a service_activate line sets them to "1".
         */
        public String getDAT() {
            StringBuilder sb = new StringBuilder();
            sb
                    .append("DAT de l'équipement ")
                    .append(name)
                    .append("\n");
            for (HashMap.Entry<String, ServiceConfiguration> s : getServices().entrySet()) {
                if (s.getValue().isActive()) {
                    sb
                            .append(" - ")
                            .append(s.getKey())
                            .append("\n");
                }
            }
            return sb.toString();
        }

        /**
         * Gives one "host;service" line for each active service with no header, for example
         * "sw1;Ping\n", or "" when no service is active. The order follows HashMap iteration.
         */
        public String getCSVDAT() {
            StringBuilder sb = new StringBuilder();
            for (HashMap.Entry<String, ServiceConfiguration> s : getServices().entrySet()) {
                if (s.getValue().isActive()) {
                    sb
                            .append(name)
                            .append(";")
                            .append(s.getKey())
                            .append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * The parsers create it with this constructor and set only active. Its name stays null, and
     * the key in the owning host's services map is the only record of the service name.
     */
    public static class ServiceConfiguration {
        public ServiceConfiguration() {
        }

        public String name;
        public boolean active = false;
        public SnmpHost sh = null;
        public List<String> templates = new ArrayList<String>();
        public List<String> services = new ArrayList<String>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public SnmpHost getSh() {
            return sh;
        }

        public void setSh(SnmpHost sh) {
            this.sh = sh;
        }

        public List<String> getTemplates() {
            return templates;
        }

        public void setTemplates(List<String> templates) {
            this.templates = templates;
        }

        public List<String> getServices() {
            return services;
        }

        public void setServices(List<String> services) {
            this.services = services;
        }
    }

    /**
     * Result of parsing one export. Hosts and templates are keyed by name, contactGroups and
     * hostGroups map a name to the next field of its ADD line, and resources is filled only by
     * getConfiguration. Every map starts empty and becomes null only if a setter is given null.
     */
    public static class CentreonConfiguration {
        public Map<String, HostConfiguration> hostConfigurations;
        public Map<String, HostConfiguration> hostTemplates;
        public Map<String, String> contactGroups;
        public Map<String, String> hostGroups;
        /**
         * Unlike the other maps this one is private; getConfiguration reaches it through
         * getResources.
         */
        private Map<String, String> resources;

        public CentreonConfiguration() {
            hostConfigurations = new HashMap<>();
            hostTemplates = new HashMap<>();
            contactGroups = new HashMap<>();
            hostGroups = new HashMap<>();
            resources = new HashMap<>();
        }

        public Map<String, HostConfiguration> getHostConfigurations() {
            return hostConfigurations;
        }

        public void setHostConfigurations(Map<String, HostConfiguration> hostConfigurations) {
            this.hostConfigurations = hostConfigurations;
        }

        public Map<String, HostConfiguration> getHostTemplates() {
            return hostTemplates;
        }

        public void setHostTemplates(Map<String, HostConfiguration> hostTemplates) {
            this.hostTemplates = hostTemplates;
        }

        public Map<String, String> getContactGroups() {
            return contactGroups;
        }

        public void setContactGroups(Map<String, String> contactGroups) {
            this.contactGroups = contactGroups;
        }

        public Map<String, String> getHostGroups() {
            return hostGroups;
        }

        public void setHostGroups(Map<String, String> hostGroups) {
            this.hostGroups = hostGroups;
        }

        public Map<String, String> getResources() {
            return resources;
        }

        public void setResources(Map<String, String> resources) {
            this.resources = resources;
        }
    }

    /**
     * Uses a 60 second export limit.
     */
    public CentreonConfiguration getHostConfiguration() {
        return getHostConfiguration(60);
    }

    /**
     * Parses like getConfiguration, but skips RESOURCECFG and host_passive_checks_enabled lines.
     * An HG;ADD line with fewer than four fields fails on its own and is skipped. Any export
     * failure is printed and an empty configuration is returned, so callers cannot tell a failed
     * export from an empty one.
     */
    @Deprecated
    public CentreonConfiguration getHostConfiguration(int timeout) {
        CentreonConfiguration cc = new CentreonConfiguration();
        Map<String, HostConfiguration> retour = cc.hostConfigurations;
        Map<String, HostConfiguration> hostTemplates = cc.hostTemplates;

        try {
            // An exception here jumps to the outer catch, and cc is returned with all maps still
            // empty.
            String conf = exportCFG(timeout);
            BufferedReader bufReader = new BufferedReader(new StringReader(conf));
            String line;
            while ((line = bufReader.readLine()) != null) {
                // The try is per line: a line with too few fields throws
                // ArrayIndexOutOfBoundsException, which is printed, and parsing goes on with the
                // next line.
                try {
                    // After split(";"), params[2] is the host name and params[4] the address;
                    // "HOST;ADD;sw1;Switch;ip1;..." gives name sw1 and address ip1. If a
                    // SERVICE;ADD line already created the host, only name and address are
                    // updated, so its services are kept.
                    if (line.startsWith("HOST;ADD;")) {
                        String[] params = line.split(";");
                        if (!retour.containsKey(params[2])) {
                            HostConfiguration hc = new HostConfiguration();
                            hc.name = params[2];
                            hc.ipaddress = params[4];
                            retour.put(hc.name, hc);
                        } else {
                            retour.get(params[2]).name = params[2];
                            retour.get(params[2]).ipaddress = params[4];
                        }
                    }
                    // Creates a bare host when the service line comes before its host, so the
                    // later HOST;ADD line fills in the same object. put replaces any service of
                    // the same name, which sets active back to false.
                    if (line.startsWith("SERVICE;ADD;")) {
                        String[] params = line.split(";");
                        String hostname = params[2];
                        String svcname = params[3];

                        if (!retour.containsKey(hostname)) {
                            HostConfiguration hc = new HostConfiguration();
                            hc.name = hostname;
                            retour.put(hc.name, hc);
                        }
                        retour.get(hostname).services.put(svcname, new ServiceConfiguration());
                    }
                    // Fields: [2] host, [3] service, [4] parameter, [5] value. Only
                    // service_activate is read. A line for a host or service not yet added is
                    // ignored, so it has to follow its SERVICE;ADD line.
                    if (line.startsWith("SERVICE;setparam;")) {
                        String[] params = line.split(";");
                        String hostname = params[2];
                        String svcname = params[3];
                        if (retour.get(hostname) != null) {
                            ServiceConfiguration sc = retour.get(hostname).services.get(svcname);
                            if (sc != null) {
                                String field = params[4];
                                switch (field) {
                                    case "service_activate":
                                        sc.active = params[5].equalsIgnoreCase("1");
                                        break;
                                }
                            }
                        }
                    }
                    // Fields: [2] host, [3] parameter, [4] value. Unknown hosts and other
                    // parameters are ignored.
                    if (line.startsWith("HOST;setparam;")) {
                        String[] params = line.split(";");
                        String hostname = params[2];
                        HostConfiguration hc = retour.get(hostname);
                        if (hc != null) {
                            String field = params[3];
                            switch (field) {
                                case "host_snmp_community":
                                    hc.snmpCommunity = params[4];
                                    break;
                                case "host_snmp_version":
                                    hc.snmpVersion = params[4];
                                    break;
                                case "host_activate":
                                    hc.active = params[4].equalsIgnoreCase("1");
                                    break;
                            }
                        }
                    }
                    // Records the template name only when the host is already known; names are
                    // resolved against hostTemplates after the loop.
                    if (line.startsWith("HOST;addtemplate;")) {
                        String[] params = line.split(";");
                        String hostname = params[2];
                        String templatename = params[3];
                        HostConfiguration hc = retour.get(hostname);
                        if (hc != null) {
                            hc.templates.add(templatename);
                        }
                    }
                    // Maps the group name to the next field; a line such as "CG;ADD;g1;" throws
                    // here and is skipped, since split drops trailing empty strings.
                    if (line.startsWith("CG;ADD;")) {
                        String[] params = line.split(";");
                        cc.contactGroups.put(params[2], params[3]);
                    }
                    // Same layout as CG;ADD; a line with no fourth field throws and is skipped.
                    if (line.startsWith("HG;ADD;")) {
                        String[] params = line.split(";");
                        cc.hostGroups.put(params[2], params[3]);
                    }
                    // A repeated HTPL;ADD for the same name replaces the object, which drops any
                    // parents and SNMP values parsed for it before.
                    if (line.startsWith("HTPL;ADD;")) {
                        String[] params = line.split(";");
                        HostConfiguration hc = new HostConfiguration();
                        hc.name = params[2];
                        hostTemplates.put(hc.name, hc);
                    }
                    // Records a parent template on a template, forming the chains that the 20
                    // passes below walk.
                    if (line.startsWith("HTPL;addtemplate;")) {
                        String[] params = line.split(";");
                        String template = params[2];
                        String uppertemplate = params[3];
                        HostConfiguration hc = hostTemplates.get(template);
                        if (hc != null) {
                            hc.templates.add(uppertemplate);
                        }
                    }
                    // Only SNMP community and version are kept for templates. A setparam for a
                    // template not yet added is reported on stderr and ignored.
                    if (line.startsWith("HTPL;setparam;")) {
                        String[] params = line.split(";");
                        String hostname = params[2];
                        HostConfiguration hc = hostTemplates.get(hostname);
                        if (hc != null) {

                            String field = params[3];
                            switch (field) {
                                case "host_snmp_community":
                                    hc.snmpCommunity = params[4];
                                    break;
                                case "host_snmp_version":
                                    hc.snmpVersion = params[4];
                                    break;
                            }
                        } else {
                            System.err.println("Unable to find template " + hostname);
                            System.err.println(" => " + hc);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each pass lets every template copy values from its direct parents. Because
            // updateTemplate fills only empty values, repeating the pass carries a value down
            // chains up to 20 levels deep, whatever the HashMap order. Example: A uses B, B uses
            // C, and only C has community "pub". If A comes before B in a pass, A is still empty
            // after that first pass and gets "pub" on the next pass.
            for (int i = 0; i < 20; i++) {
                for (HashMap.Entry<String, HostConfiguration> es : hostTemplates.entrySet()) {
                    updateTemplate(es.getValue(), hostTemplates, false);
                }
            }
            // A single pass over hosts is enough, since the templates already hold their inherited
            // values.
            for (HashMap.Entry<String, HostConfiguration> es : retour.entrySet()) {
                updateTemplate(es.getValue(), hostTemplates, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cc;
    }

    /**
     * Same line-by-line parse as the deprecated method, but it also reads RESOURCECFG lines,
     * host_passive_checks_enabled, and HG;ADD lines with no fourth field. It lets an export
     * failure propagate as an exception instead of returning an empty result. Malformed lines are
     * still printed and skipped one by one.
     */
    public CentreonConfiguration getConfiguration(int timeout) throws Exception {
        CentreonConfiguration cc = new CentreonConfiguration();
        Map<String, HostConfiguration> retour = cc.hostConfigurations;
        Map<String, HostConfiguration> hostTemplates = cc.hostTemplates;
        Map<String, String> resources = cc.getResources();

        String conf = exportCFG(timeout);
        BufferedReader bufReader = new BufferedReader(new StringReader(conf));
        String line;
        while ((line = bufReader.readLine()) != null) {
            try {
                // Maps the name in [2] to the value in [3]; a line lacking [3] throws and is
                // skipped.
                if (line.startsWith("RESOURCECFG;ADD;")) {
                    String[] params = line.split(";");
                    resources.put(params[2], params[3]);
                } else if (line.startsWith("HOST;ADD;")) {
                    String[] params = line.split(";");
                    if (!retour.containsKey(params[2])) {
                        HostConfiguration hc = new HostConfiguration();
                        hc.name = params[2];
                        hc.ipaddress = params[4];
                        retour.put(hc.name, hc);
                    } else {
                        retour.get(params[2]).name = params[2];
                        retour.get(params[2]).ipaddress = params[4];
                    }
                }
                // Creates a bare host if needed, so a service can precede its host; replacing an
                // existing service resets active to false.
                if (line.startsWith("SERVICE;ADD;")) {
                    String[] params = line.split(";");
                    String hostname = params[2];
                    String svcname = params[3];

                    if (!retour.containsKey(hostname)) {
                        HostConfiguration hc = new HostConfiguration();
                        hc.name = hostname;
                        retour.put(hc.name, hc);
                    }
                    retour.get(hostname).services.put(svcname, new ServiceConfiguration());
                }
                // Only service_activate is read, and only for a host and service already seen.
                if (line.startsWith("SERVICE;setparam;")) {
                    String[] params = line.split(";");
                    String hostname = params[2];
                    String svcname = params[3];
                    if (retour.get(hostname) != null) {
                        ServiceConfiguration sc = retour.get(hostname).services.get(svcname);
                        if (sc != null) {
                            String field = params[4];
                            switch (field) {
                                case "service_activate":
                                    sc.active = params[5].equalsIgnoreCase("1");
                                    break;
                            }
                        }
                    }
                }
                // Besides SNMP and activation, this parser reads host_passive_checks_enabled; a
                // value counts as true only when it equals "1", ignoring case.
                if (line.startsWith("HOST;setparam;")) {
                    String[] params = line.split(";");
                    String hostname = params[2];
                    HostConfiguration hc = retour.get(hostname);
                    if (hc != null) {
                        String field = params[3];
                        switch (field) {
                            case "host_snmp_community":
                                hc.snmpCommunity = params[4];
                                break;
                            case "host_snmp_version":
                                hc.snmpVersion = params[4];
                                break;
                            case "host_activate":
                                hc.active = params[4].equalsIgnoreCase("1");
                                break;
                            case "host_passive_checks_enabled":
                                hc.hostPassiveChecksEnabled = params[4].equalsIgnoreCase("1");
                                break;
                        }
                    }
                }
                // Template names are appended in export order, duplicates included, and resolved
                // after the loop.
                if (line.startsWith("HOST;addtemplate;")) {
                    String[] params = line.split(";");
                    String hostname = params[2];
                    String templatename = params[3];
                    HostConfiguration hc = retour.get(hostname);
                    if (hc != null) {
                        hc.templates.add(templatename);
                    }
                }
                if (line.startsWith("CG;ADD;")) {
                    String[] params = line.split(";");
                    cc.contactGroups.put(params[2], params[3]);
                }
                if (line.startsWith("HG;ADD;")) {
                    String[] params = line.split(";");
                    // split drops trailing empty strings, so "HG;ADD;g1;" gives three fields, and
                    // the group then maps to its own name, g1 to g1.
                    if (params.length >= 4) {
                        cc.hostGroups.put(params[2], params[3]);
                    } else {
                        cc.hostGroups.put(params[2], params[2]);
                    }

                }
                // Replaces any template already stored under this name.
                if (line.startsWith("HTPL;ADD;")) {
                    String[] params = line.split(";");
                    HostConfiguration hc = new HostConfiguration();
                    hc.name = params[2];
                    hostTemplates.put(hc.name, hc);
                }
                // Parent links between templates, walked by the passes below.
                if (line.startsWith("HTPL;addtemplate;")) {
                    String[] params = line.split(";");
                    String template = params[2];
                    String uppertemplate = params[3];
                    HostConfiguration hc = hostTemplates.get(template);
                    if (hc != null) {
                        hc.templates.add(uppertemplate);
                    }
                }
                // Only the two SNMP fields apply to templates; an unknown template is reported on
                // stderr.
                if (line.startsWith("HTPL;setparam;")) {
                    String[] params = line.split(";");
                    String hostname = params[2];
                    HostConfiguration hc = hostTemplates.get(hostname);
                    if (hc != null) {

                        String field = params[3];
                        switch (field) {
                            case "host_snmp_community":
                                hc.snmpCommunity = params[4];
                                break;
                            case "host_snmp_version":
                                hc.snmpVersion = params[4];
                                break;
                        }
                    } else {
                        System.err.println("Unable to find template " + hostname);
                        System.err.println(" => " + hc);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 20 passes carry values down template chains up to 20 levels, as in the deprecated
        // parser.
        for (int i = 0; i < 20; i++) {
            for (HashMap.Entry<String, HostConfiguration> es : hostTemplates.entrySet()) {
                updateTemplate(es.getValue(), hostTemplates, false);
            }
        }
        // Hosts are resolved once, after the templates hold their inherited values.
        for (HashMap.Entry<String, HostConfiguration> es : retour.entrySet()) {
            updateTemplate(es.getValue(), hostTemplates, false);
        }

        return cc;
    }

    /**
     * Walks hc's template names in list order and looks each one up in hostTemplates. A template
     * fills hc's community only when hc has none, and fills the version only when hc's is null,
     * empty or "0", and only with a value that is not. The first template with a value therefore
     * wins, and hc's own values are never overwritten. Example: hc version "0", templates [T1,
     * T2], T1 version null, T2 "2c": hc gets "2c". Names missing from hostTemplates are printed to
     * stderr and skipped. No other field is inherited.
     */
    private void updateTemplate(HostConfiguration hc, Map<String, HostConfiguration> hostTemplates, boolean debug) {
        HostConfiguration thc;
        for (String template : hc.templates) {
            thc = hostTemplates.get(template);
            // Every call in this class passes false, so none of the debug prints run.
            if (debug) {
                System.out.println("Add template " + template + " to host " + hc.name);
            }
            if (debug) {
                System.out.println(" => " + hc + ", " + thc);
            }
            if (hc == null || thc == null) {
                System.err.println("Unable to find " + hc.name + " or " + template);
                System.err.println(" => " + hc + ", " + thc);
            } else {
                if (debug) {
                    System.out.println(" chc  => " + hc.snmpCommunity + ", " + hc.snmpCommunity);
                }
                if (debug) {
                    System.out.println(" cthc => " + thc.snmpCommunity + ", " + thc.snmpCommunity);
                }
                if ((hc.snmpCommunity == null || hc.snmpCommunity.isEmpty())
                        && (thc.snmpCommunity != null && !thc.snmpCommunity.isEmpty())) {
                    hc.snmpCommunity = thc.snmpCommunity;
                }

                if (debug) {
                    System.out.println(" vhc  => " + hc.snmpVersion + ", " + hc.snmpVersion);
                }
                if (debug) {
                    System.out.println(" vthc => " + thc.snmpVersion + ", " + thc.snmpVersion);
                }
                // "0" counts as unset on both sides, so a template's "0" never replaces anything.
                if ((hc.snmpVersion == null || hc.snmpVersion.isEmpty() || hc.snmpVersion.equalsIgnoreCase("0"))
                        && (thc.snmpVersion != null && !thc.snmpVersion.isEmpty() && !thc.snmpVersion.equalsIgnoreCase("0"))) {
                    hc.snmpVersion = thc.snmpVersion;
                }
                if (debug) {
                    System.out.println(" result  => " + hc.snmpCommunity + ", " + hc.snmpVersion);
                }
            }
        }
    }

    /**
     * Uses a 90 second export limit, which exportCFG() relies on.
     */
    private String execExport() throws CentreonCLAPIException {
        return execExport(90);
    }

    /**
     * Set by execWithTimeout each time it starts a child, and kept after that child ends. Children
     * started by execObjectCommand through Runtime.exec are never stored here, so
     * terminateCurrentProcess cannot reach them.
     */
    private Process currentProcess = null;

    /**
     * Public so that another thread can end a running export or import; execWithTimeout also calls
     * it when the time limit passes.
     */
    public void terminateCurrentProcess() {
        if (currentProcess != null) {
            currentProcess.destroyForcibly();
        }
    }


    /**
     * Vérifie si le process tourne encore : exitValue() lève une exception tant qu'il n'est pas terminé.
     *
     * @param p le process piloté
     * @return is alive boolean
     */
    private boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Merges stderr into stdout, starts the child and stores it in currentProcess. It then polls
     * every 100 ms until the child exits or the deadline passes, reading only lines already
     * printed. An empty output line sets otherExit, and then neither the time limit nor the exit
     * code raises an error: a child still running is killed and the text collected so far is
     * returned. Without otherExit, passing the deadline kills the child and throws with the
     * partial output, and a non-zero exit throws with the code and the output.
     */
    private String execWithTimeout(ProcessBuilder pb, int timeout) throws Exception {
        StringBuilder retour = new StringBuilder();
        // With one merged stream a single reader sees everything, error text reaches the exception
        // messages, and the child cannot block on an unread stderr pipe.
        pb.redirectErrorStream(true);
        currentProcess = pb.start();
        long now = System.currentTimeMillis();
        // The long literal keeps the product in long arithmetic; a limit of 90 gives 90000 ms.
        long timeoutInMillis = 1000L * timeout;
        long finish = now + timeoutInMillis;
        BufferedReader input = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()));
        boolean otherExit = false;
        String line = "";
        // An InterruptedException from sleep is not caught and leaves through the throws clause,
        // leaving the child running.
        while (isAlive(currentProcess) && (System.currentTimeMillis() < finish)) {
            Thread.sleep(100);
            // only what is already printed: a silent command must not block the timeout
            while (input.ready() && (line = input.readLine()) != null) {
                retour.append(line);
                retour.append("\n");
                // An empty output line, such as a blank separator, sets otherExit and ends reading
                // for this poll; the outer loop keeps polling until exit or deadline.
                if (line.endsWith("\n\n") || line.isEmpty()) {
                    otherExit = true;
                    break;
                }
            }
        }
        if (!isAlive(currentProcess)) {
            // what a process that ended quickly printed is still in the pipe
            while ((line = input.readLine()) != null) {
                retour.append(line);
                retour.append("\n");
            }
        }
        input.close();
        // Being alive here means the deadline passed. The child is killed either way, but it is
        // reported as a timeout only when no empty line was seen.
        if (isAlive(currentProcess)) {
            terminateCurrentProcess();
            if (!otherExit) {
                String message = MessageFormat.format("Process timeout out after {0}. {1}", timeout, retour);
                throw new CentreonCLAPIException(message);
            }
        }
        // exitValue is read only when otherExit is false. By then the child has exited, because a
        // live one would have been killed and thrown above.
        if ((!otherExit) && (currentProcess.exitValue() != 0)) {
            String message = MessageFormat.format("Command fail with code {0}. {1}", currentProcess.exitValue(), retour);
            throw new CentreonCLAPIException(message);
        }
        return retour.toString();
    }

    /**
     * Runs the tool in export mode (-e) under the given limit and returns its whole merged output.
     * Any failure, including the timeout exception built by execWithTimeout, is printed and
     * wrapped in a new CentreonCLAPIException.
     */
    private String execExport(int timeout) throws CentreonCLAPIException {
        String retour = "";
        try {
            // Seven elements; the last one is "-s" or an empty string.
            String[] exec = new String[]{clapiBinPath, "-u", user, "-p", password, "-e", (useSHA1 ? "-s" : "")};
            ProcessBuilder pb = new ProcessBuilder(exec);
            retour = execWithTimeout(pb, timeout);
        } catch (Exception e) {
            System.err.println("Valeur de retour = " + retour);
            e.printStackTrace();
            throw new CentreonCLAPIException(e);
        }
        return retour;
    }

    /**
     * Feeds a file of "OBJECT;ACTION;values" lines to the tool's -i mode with a fixed 300 second
     * limit, and returns the tool output. stopCommandBuffer and execCommands both depend on it,
     * and any failure is wrapped in CentreonCLAPIException.
     */
    public String execImport(String filename) throws CentreonCLAPIException {
        String retour = "Success";
        try {
            String[] exec = new String[]{clapiBinPath, "-u", user, "-p", password, "-i", filename, (useSHA1 ? "-s" : "")};
            ProcessBuilder pb = new ProcessBuilder(exec);
            retour = execWithTimeout(pb, 300);
        } catch (Exception e) {
            System.err.println("Valeur de retour = " + retour);
            throw new CentreonCLAPIException(e);
        }
        return retour;
    }


    /**
     * Central path for every object-level method. While buffering, it builds "object;command;arg",
     * such as "HG;ADD;g1;desc" from ("HG","ADD","g1;desc"), adds it unless an equal line is
     * already queued, and returns "Success" without running anything. The duplicate check means
     * the same setparam repeated with the same value is queued once, while different values are
     * all kept in order. Otherwise the tool runs once with no time limit, and its stdout is
     * returned.
     */
    private String execObjectCommand(String object, String command, String arg) throws CentreonCLAPIException {
        String retour = "Success";

        if (bufferCommand) {
            String cmd = object + ";" + command + ";" + arg;
            if (!commandsBuffer.contains(cmd)) {
                commandsBuffer.add(cmd);
            }
            return retour;
        }


        try {
            // Twelve elements; an empty arg leaves two empty strings where "-v" and its value
            // would be.
            String[] exec = new String[]{clapiBinPath, "-u", user, "-p", password, "-o", object, "-a", command,
                    arg.isEmpty() ? "" : "-v",
                    arg.isEmpty() ? "" : arg,
                    (useSHA1 ? "-s" : "")};

            // Started through Runtime.exec, not execWithTimeout, so this child has no time limit
            // and is not stored in currentProcess.
            Process p = Runtime.getRuntime().exec(exec);
            // Blocks until the child exits; output is read only after that.
            p.waitFor();
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Only stdout is read; stderr is not merged here, so error text from the tool is not
            // in retour.
            retour = br2string(input);

            input.close();


            if (p.exitValue() != 0) {
                StringBuilder sb = new StringBuilder();
                for (String s : exec) {
                    // Any element equal to the password is shown as asterisks, so the message can
                    // be logged without the credential.
                    sb.append(s.equals(password) ? "********" : s).append(" ");
                }
                String message = MessageFormat.format("Command fail with code {0}. {1}. {2}", p.exitValue(), sb.toString(), retour);
                // An ADD that exits with code 1 is taken as an existing object. The method then
                // returns "Already exist", so an add sequence goes on to its setparam calls
                // instead of stopping at an exception. Any other non-zero exit throws.
                if (command.equalsIgnoreCase("ADD") && (p.exitValue() == 1)) {
                    retour = "Already exist";
                } else {
                    throw new CentreonCLAPIException(message);
                }

            }

        } catch (IOException e) {
            throw new CentreonCLAPIException(e);
        } catch (InterruptedException e) {
            throw new CentreonCLAPIException(e);
        }
        return retour;
    }

    /**
     * Runs POLLERLIST with no -v value under the 10 second limit and returns the raw output.
     */
    public String getPollerList() throws CentreonCLAPIException {
        return execCommand("POLLERLIST", "");
    }

    /**
     * Runs generate, test, move and reload in this order, each with a 10 second limit. The first
     * one that fails throws, and the later steps do not run, so a reload happens only after the
     * three steps before it succeeded. The outputs are concatenated in the same order.
     */
    public String applyCFG(String pollerId) throws CentreonCLAPIException {
        StringBuffer sb = new StringBuffer();
        sb.append(execCommand("POLLERGENERATE", pollerId));
        sb.append(execCommand("POLLERTEST", pollerId));
        sb.append(execCommand("CFGMOVE", pollerId));
        sb.append(execCommand("POLLERRELOAD", pollerId));

        return sb.toString();
    }

    /**
     * Uses execExport's 90 second limit.
     */
    public String exportCFG() throws CentreonCLAPIException {
        return execExport();
    }

    /**
     * Export with a caller-chosen limit in seconds; getConfiguration and getHostConfiguration go
     * through this method.
     */
    public String exportCFG(int timeout) throws CentreonCLAPIException {
        return execExport(timeout);
    }

    /**
     * Adds a command object of type "check", then sets four fixed parameters. While buffering,
     * this queues five lines. Otherwise the first call that throws stops the rest, while an ADD
     * answered with "Already exist" still lets the setparam calls run.
     */
    public String addCommand(String name, String command) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        String type = "CMD";
        sb.append(execObjectCommand(type, "ADD", name + ";check;" + command));
        sb.append(execObjectCommand(type, "setparam", name + ";enable_shell;0"));
        sb.append(execObjectCommand(type, "setparam", name + ";command_comment;Généric NDS Plugin"));
        sb.append(execObjectCommand(type, "setparam", name + ";command_activate;1"));
        sb.append(execObjectCommand(type, "setparam", name + ";command_locked;0"));
        return sb.toString();
    }

    /**
     * Adds a regular host, with isTemplate set to false.
     */
    public String addHost(String name, String desc, String ip, String templates, String poller, String groups, String comment, String community, String version) throws CentreonCLAPIException {
        return addHost(name, desc, ip, templates, poller, groups, comment, community, version, false);

    }

    /**
     * version "2" is rewritten as "2c", ignoring case, and any other value is passed unchanged; a
     * null version throws NullPointerException. isTemplate selects object HTPL or HOST and sets
     * host_register to "0" or "1". The ADD value is name;desc;ip;templates;poller;groups. The
     * fixed values that follow are sent even after "Already exist", so calling this for an
     * existing host overwrites those settings on it.
     */
    public String addHost(String name, String desc, String ip, String templates, String poller, String groups, String comment, String community, String version, boolean isTemplate) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        if (version.equalsIgnoreCase("2")) {
            version = "2c";
        }
        String type = isTemplate ? "HTPL" : "HOST";
        sb.append(execObjectCommand(type, "ADD", name + ";" + desc + ";" + ip + ";" + templates + ";" + poller + ";" + groups));
        sb.append(execObjectCommand(type, "setparam", name + ";host_active_checks_enabled;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_passive_checks_enabled;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_checks_enabled;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_obsess_over_host;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_check_freshness;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_event_handler_enabled;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_flap_detection_enabled;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_process_perf_data;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_retain_status_information;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_retain_nonstatus_information;2"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_notifications_enabled;1"));
        sb.append(execObjectCommand(type, "setparam", name + ";contact_additive_inheritance;0"));
        sb.append(execObjectCommand(type, "setparam", name + ";cg_additive_inheritance;0"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_snmp_community;" + community));
        sb.append(execObjectCommand(type, "setparam", name + ";host_snmp_version;" + version));
        sb.append(execObjectCommand(type, "setparam", name + ";host_locked;0"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_register;" + (isTemplate ? "0" : "1")));
        sb.append(execObjectCommand(type, "setparam", name + ";host_activate;" + "1"));
        sb.append(execObjectCommand(type, "setparam", name + ";host_comment;" + comment));
        return sb.toString();
    }

    /**
     * The ADD value leaves the address and the last two fields empty: name T, desc D, templates P
     * gives "T;D;;P;;". Only SNMP community and version are set afterwards, unlike addHost with
     * isTemplate true. version "2" becomes "2c" as in addHost.
     */
    public String addHostTemplate(String name, String desc, String templates, String community, String version) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        if (version.equalsIgnoreCase("2")) {
            version = "2c";
        }
        sb.append(execObjectCommand("HTPL", "ADD", name + ";" + desc + ";;" + templates + ";;"));
        sb.append(execObjectCommand("HTPL", "setparam", name + ";host_snmp_community;" + community));
        sb.append(execObjectCommand("HTPL", "setparam", name + ";host_snmp_version;" + version));
        return sb.toString();
    }

    /**
     * Sends host_activate with "1" or "0".
     */
    public String setHostActivated(String name, boolean activated) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "setparam", name + ";host_activate;" + (activated ? "1" : "0"));

    }

    /**
     * Value layout is host;service;service_activate;1 or 0.
     */
    public String setServiceActivated(String name, String svcName, boolean activated) throws CentreonCLAPIException {
        return execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_activate;" + (activated ? "1" : "0"));

    }

    /**
     * Value order is service template, then host template.
     */
    public String addServiceTemplateToHostTemplate(String serviceTemplate, String hostTemplate) throws CentreonCLAPIException {
        return execObjectCommand("STPL", "addhosttemplate", serviceTemplate + ";" + hostTemplate);
    }

    /**
     * ADD takes host;service;template, and the template is then set again through setparam. desc
     * becomes service_alias. A "\n" is appended to the command arguments, so in buffered mode it
     * and the newline added by stopCommandBuffer leave an empty line after that command in the
     * import file. The service is registered and activated last.
     */
    public String addService(String name, String svcName, String command, String desc, String template, String commandArgs) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        sb.append(execObjectCommand("SERVICE", "ADD", name + ";" + svcName + ";" + template));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";template;" + template));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";check_command;" + command));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_alias;" + desc));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_is_volatile;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_active_checks_enabled;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_passive_checks_enabled;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_parallelize_check;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_obsess_over_service;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_check_freshness;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_event_handler_enabled;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_flap_detection_enabled;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_process_perf_data;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_retain_status_information;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_retain_nonstatus_information;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_notifications_enabled;2"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";contact_additive_inheritance;0"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";cg_additive_inheritance;0"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_inherit_contacts_from_host;1"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_use_only_contacts_from_host;0"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";check_command_arguments;" + commandArgs + "\n"));

        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_locked;0"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_register;1"));
        sb.append(execObjectCommand("SERVICE", "setparam", name + ";" + svcName + ";service_activate;1"));
        return sb.toString();
    }

    public String addServiceGroup(String name, String desc) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        sb.append(execObjectCommand("SG", "ADD", name + ";" + desc));
        return sb.toString();
    }

    /**
     * The value is "group;host,service", with host and service joined by a comma. Note that the
     * parameter order, group last, differs from the value order.
     */
    public String addServiceToServiceGroup(String hostname, String service, String name) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();
        sb.append(execObjectCommand("SG", "addservice", name + ";" + hostname + "," + service));
        return sb.toString();
    }

    /**
     * Sets the address parameter of an existing host.
     */
    public String setHostAddress(String hostName, String address) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "setparam", hostName + ";address;" + address);
    }

    /**
     * An empty name returns a message string without calling the tool, and a null name throws
     * NullPointerException. Otherwise it adds the group and then activates it.
     */
    public String addHostgroup(String name, String description) throws CentreonCLAPIException {
        if (name.isEmpty()) {
            return "Hostgroup vide = '" + name + "'";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(execObjectCommand("HG", "ADD", name + ";" + description));
        sb.append(execObjectCommand("HG", "setparam", name + ";hg_activate;1"));
        return sb.toString();
    }

    /**
     * A single STPL ADD with the value name;description;parent template.
     */
    public String addServiceTemplate(String name, String description, String serviceTemplate) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();

        sb.append(execObjectCommand("STPL", "ADD", name + ";" + description + ";" + serviceTemplate));
        return sb.toString();
    }

    /**
     * name is the template being created and svcName its alias, used both in ADD and in
     * service_alias. desc does not appear in any command. This overload sets service_register to
     * "0", while addService sets it to "1". The "\n" appended to the command arguments behaves as
     * in addService.
     */
    public String addServiceTemplate(String name, String svcName, String command, String desc, String template, String commandArgs) throws CentreonCLAPIException {
        StringBuilder sb = new StringBuilder();

        sb.append(execObjectCommand("STPL", "ADD", name + ";" + svcName + ";" + template));
        sb.append(execObjectCommand("STPL", "setparam", name + ";template;" + template));
        sb.append(execObjectCommand("STPL", "setparam", name + ";check_command;" + command));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_alias;" + svcName));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_is_volatile;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_active_checks_enabled;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_passive_checks_enabled;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_parallelize_check;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_obsess_over_service;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_check_freshness;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_event_handler_enabled;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_flap_detection_enabled;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_process_perf_data;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_retain_status_information;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_retain_nonstatus_information;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_notifications_enabled;2"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";contact_additive_inheritance;0"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";cg_additive_inheritance;0"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_inherit_contacts_from_host;1"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_use_only_contacts_from_host;0"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";check_command_arguments;" + commandArgs + "\n"));

        sb.append(execObjectCommand("STPL", "setparam", name + ";service_locked;0"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_register;0"));
        sb.append(execObjectCommand("STPL", "setparam", name + ";service_activate;1"));

        return sb.toString();
    }

    /**
     * Sends only the host name as the value.
     */
    public String applytpl(String hostName) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "applytpl", hostName);
    }

    /**
     * The value puts the host group first, in the reverse of the parameter order.
     */
    public String addHostToHostgroup(String host, String hostgroup) throws CentreonCLAPIException {
        return execObjectCommand("HG", "addhost", hostgroup + ";" + host);
    }

    /**
     * Value is host;contactGroups, with the group list passed unchanged.
     */
    public String setHostContactGroup(String hostName, String contactGroups) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "setcontactgroup", hostName + ";" + contactGroups);
    }

    /**
     * Value is host;templates, with the template list passed unchanged.
     */
    public String setHostTemplate(String hostName, String templates) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "settemplate", hostName + ";" + templates);
    }

    /**
     * Value is host;service;contactGroups.
     */
    public String setServiceContactGroup(String hostName, String serviceName, String contactGroups) throws CentreonCLAPIException {
        return execObjectCommand("SERVICE", "setcontactgroup", hostName + ";" + serviceName + ";" + contactGroups);
    }

    /**
     * Value is host;hostGroups, with the list passed unchanged.
     */
    public String setHostGroup(String hostName, String hostGroups) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "sethostgroup", hostName + ";" + hostGroups);
    }

    /**
     * isPassword becomes "1" or "0": ("h","M","v",true,"d") gives "h;M;v;1;d".
     */
    public String addHostMacro(String name, String macroName, String macroValue, boolean isPassword, String desc) throws CentreonCLAPIException {
        return execObjectCommand("HOST", "setmacro", name + ";" + macroName + ";" + macroValue + ";" + (isPassword ? "1" : "0") + ";" + desc);

    }

    /**
     * Same layout as addHostMacro with the service name after the host:
     * ("h","s","M","v",false,"d") gives "h;s;M;v;0;d".
     */
    public String addServicetMacro(String hostname, String name, String macroName, String macroValue, boolean isPassword, String desc) throws CentreonCLAPIException {
        return execObjectCommand("SERVICE", "setmacro", hostname + ";" + name + ";" + macroName + ";" + macroValue + ";" + (isPassword ? "1" : "0") + ";" + desc);
    }

    /**
     * Value is title;host.
     */
    public String downtimeHost(String title, String hostname) throws CentreonCLAPIException {
        return execObjectCommand("DOWNTIME", "ADDHOST", title + ";" + hostname);
    }

    /**
     * Host and service are joined with a comma: ("t","h","s") gives "t;h,s".
     */
    public String downtimeService(String title, String hostname, String servicename) throws CentreonCLAPIException {
        return execObjectCommand("DOWNTIME", "ADDSERVICE", title + ";" + hostname + "," + servicename);
    }

    /**
     * Mirrors downtimeHost with the DELHOST action.
     */
    public String downtimeDelHost(String title, String hostname) throws CentreonCLAPIException {
        return execObjectCommand("DOWNTIME", "DELHOST", title + ";" + hostname);
    }

    /**
     * Mirrors downtimeService with the DELSERVICE action, using the same "title;host,service"
     * value.
     */
    public String downtimeDelService(String title, String hostname, String servicename) throws CentreonCLAPIException {
        return execObjectCommand("DOWNTIME", "DELSERVICE", title + ";" + hostname + "," + servicename);
    }

    /**
     * null becomes "". After trim, single quotes are removed, a double space becomes one
     * underscore before single spaces do, and accented letters and ligatures map to ASCII.
     * Backslash, double quote and comma are removed, "(" becomes "_" and ")" is removed. Example:
     * "Switch (core)" gives "Switch_(core)", then "Switch__core)", then "Switch__core". Three
     * spaces give two underscores: "a   b" becomes "a__b". Newlines are not replaced here.
     */
    public static String prepareHostname(String string) {
        if (string == null) {
            string = "";
        }
        return string
                .trim()
                .replace("'", "")
                .replace("  ", "_")
                .replace(" ", "_")
                .replace("à", "a")
                .replace("â", "a")
                .replace("é", "e")
                .replace("è", "e")
                .replace("ê", "e")
                .replace("î", "i")
                .replace("ô", "o")
                .replace("û", "u")
                .replace("ù", "u")
                .replace("œ", "oe")
                .replace("æ", "ae")
                .replace("ç", "c")

                .replace("À", "A")
                .replace("Â", "A")
                .replace("É", "E")
                .replace("È", "E")
                .replace("Ê", "E")
                .replace("Î", "I")
                .replace("Ô", "O")
                .replace("Û", "U")
                .replace("Ù", "U")
                .replace("Œ", "OE")
                .replace("Æ", "AE")
                .replace("Ç", "C")
                .replace("\\", "")
                .replace("\"", "")
                .replace(",", "")
                .replace("(", "_")
                .replace(")", "");
    }

    /**
     * Same as prepareHostname, except that "(" is removed instead of becoming "_", and a newline
     * becomes a space. That space is not turned into an underscore, since spaces were replaced
     * earlier. Examples: "Site (north)" gives "Site_north", and "a\nb" gives "a b".
     */
    public static String prepareHostgroup(String string) {
        if (string == null) {
            string = "";
        }
        return string
                .trim()
                .replace("'", "")
                .replace("  ", "_")
                .replace(" ", "_")
                .replace("à", "a")
                .replace("â", "a")
                .replace("é", "e")
                .replace("è", "e")
                .replace("ê", "e")
                .replace("î", "i")
                .replace("ô", "o")
                .replace("û", "u")
                .replace("ù", "u")
                .replace("œ", "oe")
                .replace("æ", "ae")
                .replace("ç", "c")

                .replace("À", "A")
                .replace("Â", "A")
                .replace("É", "E")
                .replace("È", "E")
                .replace("Ê", "E")
                .replace("Î", "I")
                .replace("Ô", "O")
                .replace("Û", "U")
                .replace("Ù", "U")
                .replace("Œ", "OE")
                .replace("Æ", "AE")
                .replace("Ç", "C")
                .replace("\\", "")
                .replace("\"", "")
                .replace("\n", " ")
                .replace(",", "")
                .replace("(", "")
                .replace(")", "");
    }

    /**
     * Keeps spaces, single quotes, commas and parentheses. Only accents, backslash and double
     * quote are changed, and each newline becomes a space. Example: "Été \"A\"" gives "Ete A".
     */
    public static String prepareDescription(String string) {
        if (string == null) {
            string = "";
        }
        return string
                .trim()
                .replace("à", "a")
                .replace("â", "a")
                .replace("é", "e")
                .replace("è", "e")
                .replace("ê", "e")
                .replace("î", "i")
                .replace("ô", "o")
                .replace("û", "u")
                .replace("ù", "u")
                .replace("œ", "oe")
                .replace("æ", "ae")
                .replace("ç", "c")

                .replace("À", "A")
                .replace("Â", "A")
                .replace("É", "E")
                .replace("È", "E")
                .replace("Ê", "E")
                .replace("Î", "I")
                .replace("Ô", "O")
                .replace("Û", "U")
                .replace("Ù", "U")
                .replace("Œ", "OE")
                .replace("Æ", "AE")
                .replace("Ç", "C")
                .replace("\\", "")
                .replace("\"", "")
                .replace("\n", " ")

                ;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter what
     * stopCommandBuffer writes.
     */
    public List<String> getCommandsBuffer() {
        return commandsBuffer;
    }

    /**
     * The list given here is the one stopCommandBuffer later clears. A null list makes buffered
     * calls and stopCommandBuffer throw NullPointerException.
     */
    public void setCommandsBuffer(List<String> commandsBuffer) {
        this.commandsBuffer = commandsBuffer;
    }
}
