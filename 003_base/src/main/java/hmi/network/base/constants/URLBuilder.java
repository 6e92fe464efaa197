/*
 * Assembles the URL of an upload.html or download.html page, with a query naming the file type and
 * an optional format, location and profile. Callers get an instance from create(), chain the
 * setters (each stores one value and returns the same builder), and finish with build(). Only mode
 * and fileType are required, and every other part is appended only when it is set.
 */
package hmi.network.base.constants;

public class URLBuilder implements URLBuilderInterface {

    /**
     * Joins each query parameter after the first one.
     */
    private static final String SEPERATOR = "&";
    private String protocol;
    private String host;
    private Mode mode;
    private FileType fileType;
    private Format format;
    private Location location;
    private String profileName;

    public enum Mode {
        UPLOAD,
        DOWNLOAD,
    }

    public enum FileType {
        CONFIG("config"),
        SUPPORT_INFO("supportinfo"),
        SYSTEM_LOG("systemlog"),
        /**
         * CONFIG_SCRIPT and SCRIPT both render as "script", so they produce the same URL.
         */
        CONFIG_SCRIPT("script"),
        AUDIT_TRAIL("audittrail"),
        SYSTEM_INFO("systeminfo"),
        SSH_KEY("sshkey"),
        HTTPS_CERT("httpscert"),
        FIRMWARE("firmware"),
        BRIDGE_IED("bridge_ied"),
        CAM_CERT("camcert"),
        LDAP_CERT("ldapcert"),
        VPN_CERT("vpncert"),
        EDS_FILE("edsfile"),
        SCRIPT("script"),
        GSDML_FILE("gsdmlprofinet"),
        FLM_DATA("flmdata"),
        MAIL_CERT("mailcert"),
        SYSLOG_CA_CERT("syslogcacert");

        private final String description;

        private FileType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum Format {
        CSV("csv");

        private final String description;

        private Format(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum Location {
        ENVM("envm"),
        NMV("nvm"),
        RUNNING_CONFIG("running-config"),
        DEFAULT_CONFIG("default-config");

        private final String description;

        private Location(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public static URLBuilder create() {
        return new URLBuilder();
    }

    public URLBuilder setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public URLBuilder setFileType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public URLBuilder setFormat(Format format) {
        this.format = format;
        return this;
    }

    /**
     * The host is written only when protocol is non-null. With a null protocol, build returns a
     * path starting at "/" and ignores the host.
     */
    public URLBuilder setAbsoluteURL(String protocol, String host) {
        this.protocol = protocol;
        this.host = host;
        return this;
    }

    public URLBuilder setLocation(Location location) {
        this.location = location;
        return this;
    }

    public URLBuilder setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }

    @Override
    public String build() {
        // Without mode or fileType there is no page name or filetype parameter to write, so build
        // throws IllegalArgumentException instead.
        if (mode != null && fileType != null) {
            StringBuilder builder = new StringBuilder();

            if (protocol != null) {
                builder.append(protocol)
                        .append("://")
                        .append(host);
            }

            builder.append("/");

            if (mode.equals(Mode.UPLOAD)) {
                builder.append("upload.html");
            } else {
                builder.append("download.html");
            }

            builder.append("?filetype=");
            builder.append(fileType.getDescription());
            if (format != null) {
                builder.append(SEPERATOR)
                        .append("format=")
                        .append(format.getDescription());
            }

            // The name of the location parameter follows the mode: destination when uploading,
            // source when downloading.
            if (location != null) {
                builder.append(SEPERATOR)
                        .append(mode.equals(Mode.UPLOAD) ? "destination=" : "source=")
                        .append(location.getDescription());
            }

            // An empty profile name is treated like an unset one, so a bare "profile=" never
            // appears.
            if (profileName != null && !profileName.isEmpty()) {
                builder.append(SEPERATOR)
                        .append("profile=")
                        .append(profileName);
            }
            return builder.toString();
        } else {
            throw new IllegalArgumentException("mode and fileType must not be null");
        }
    }
}
