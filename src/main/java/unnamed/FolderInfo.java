/*
 * Binds JSON folder fields to Java fields through @JsonKey names, which here match the field names
 * one to one. The counts are boxed Integers, but passwordProtected and trashed are primitive
 * booleans.
 */
package unnamed;

/**
 * Folder metadata from the folder endpoints. ResponseParser.parseFolderObject sets every field, so
 * absent strings are "" and absent counts 0.
 */
public final class FolderInfo extends RemoteItem {

	@JsonKey(name="id")
    public String id;	
	
    @JsonKey(name="name")
    public String name;
    
    @JsonKey(name="description")
    public String description;
    
    @JsonKey(name="parentId")
    public String parentId;
    
    @JsonKey(name="path")
    public String path;
    
    @JsonKey(name="modified")
    public String modified;
    
    @JsonKey(name="access")
    public String access;
    
    @JsonKey(name="numChildren")
    public Integer numChildren;
    
    @JsonKey(name="numFiles")
    public Integer numFiles;
    
    @JsonKey(name="ownerId")
    public String ownerId;
    
    @JsonKey(name="permissions")
    public String permissions;
    
    /**
     * Being a primitive, this flag holds false when it is never set, with no null state.
     */
    @JsonKey(name="passwordProtected")
    public boolean passwordProtected;
    
    @JsonKey(name="folderLink")
    public String folderLink;
    
    @JsonKey(name="trashed")
    public boolean trashed;
}
