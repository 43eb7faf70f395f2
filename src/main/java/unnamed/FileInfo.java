/*
 * A plain holder of one remote file's attributes, all of them strings except size; no parsing
 * happens in this class.
 */
package unnamed;

/**
 * File metadata from the 4shared file endpoints, filled by ResponseParser.
 */
public final class FileInfo extends RemoteItem {
    public String id;
    public String name;
    public String type;
    public String path;
    public String parentId;
    public String modified;
    public String ownerId;
    public String downloadUrl;
    public String downloadPage;
    public String mimeType;
    public String hash;
    public String md5;
    public long size;
}
