package unnamed;

/**
 * Stand-in for boxjavalibv2's IBoxConfig: the service addresses.
 */
public interface BoxConfig {
    String getV2Host();
    String getApiScheme();
    String getApiHost();
    String getApiPath();
    String getUploadScheme();
    String getUploadHost();
    String getV2Scheme();
    String getSdkName();
    String getWebScheme();
    String getWebHost();
    String getWebPath();
    String getUploadPath();
    String getSdkVersion();
}
