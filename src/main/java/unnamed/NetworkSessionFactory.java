/*
 * Maps the server's type code, and for some types its sub type, to the matching session subclass,
 * passing the same job thread, context and settings to each.
 */
package unnamed;

import android.content.Context;

/**
 * An utility class which creates {@link NetworkSession}s. 
 *
 */
public final class NetworkSessionFactory {

  public static NetworkSession create(JobThread jobThread,
      Context context, ServerSettings server) {
    switch (server.type) {
    case 3:
      return new SftpNetworkProvider(jobThread, context, server);
    case 4:
      return new SmbFileSystem(jobThread, context, server);
    case 2:
      // Sub types 0 and 1 use the FTP store; any other sub type falls back to the same copier as
      // type 7.
      switch (server.subType) {
      case 0:
      case 1:
        return new FtpFileStore(jobThread, context, server);
      default:
        // other sub types are handled like type 7
        return new NetworkFileCopier(jobThread, context, server);
      }
    case 5:
      switch (server.subType) {
      case 0:
        return new DropboxFileAccess(jobThread, context, server);
      case 1:
        return new GoogleDriveStorage(jobThread, context, server);
      case 2:
        return new SkyDriveStorage(jobThread, context, server);
      case 3:
        return new BoxStorage(jobThread, context, server);
      case 4:
        return new FourSharedFileProvider(jobThread, context, server);
      // An unknown sub type of type 5 gives null, as does any unlisted type below, so callers must
      // check the result.
      default:
        return null;
      }
    case 7:
      return new NetworkFileCopier(jobThread, context, server);
    }
    return null;
  }
}
