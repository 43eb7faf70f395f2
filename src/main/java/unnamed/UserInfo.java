/*
 * User profile that getUser fills field by field; each JsonKey name equals the JSON key getUser
 * reads for that member, and absent values are left as empty strings or 0.
 */
package unnamed;

public final class UserInfo {
	@JsonKey(name="id")
    public String id;
	
	@JsonKey(name="firstName")
    public String firstName;
	
	@JsonKey(name="lastName")
    public String lastName;
	
	@JsonKey(name="description")
    public String description;
	
	@JsonKey(name="email")
    public String email;
	
	@JsonKey(name="plan")
    public String plan;
	
	@JsonKey(name="freeSpace")
    public long freeSpace;
	
	@JsonKey(name="totalSpace")
    public long totalSpace;
	
	@JsonKey(name="uploadSizeLimit")
    public long uploadSizeLimit;
	
	@JsonKey(name="rootFolderId")
    public String rootFolderId;
}
