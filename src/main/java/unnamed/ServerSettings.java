/*
 * A plain holder for one remote-server connection profile. SettingsProvider serializes it whole
 * into the "settings" column and also stores id, type, subType and name as separate columns.
 */
package unnamed;

public class ServerSettings {
    public String name;
    public String host;
    public int port;
    public String username;
    public String password;
    public String proxyHost;
    public String proxyPassword;

    public String proxyUser;
    public String path;
    public String remark;

    public int type;
    public int subType;

    public boolean secure;
    public int timeout;

    private String privateKey;

    public boolean passiveMode;
    public boolean showHidden;
    public String encoding;

    int id;

    /**
     * Strings start empty rather than null, username defaults to "anonymous" and encoding to
     * "UTF-8"; numeric fields start at 0 and booleans at false.
     */
    public ServerSettings() {
        this.name =  "";
        this.host = "";
        this.proxyUser = "";
        this.path = "";
        this.remark = "";
        this.timeout = 0;
        this.privateKey = "";
        this.encoding = "UTF-8";
        this.username = "anonymous";
        this.password = "";
        this.proxyHost = "";
        this.proxyPassword = "";
    }

    public final String getPath() {
        String result;
        // An empty path maps to "/"; any other value is returned unchanged.
        if (StringUtils.isEmpty(this.path)) {
            result = "/";
        } else {
            result = this.path;
        }
        return result;
    }
}
