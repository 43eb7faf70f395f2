package unnamed;

import android.content.Context;

public abstract class BaseDropboxAccess extends NetworkSession {
   public BaseDropboxAccess(JobThread jobThread, Context context, ServerSettings serverInfo) {
      super(jobThread, context, serverInfo);
   }

   /**
    * Dropbox sessions always report range support, and subclasses cannot override this.
    */
   @Override
   public final boolean supportsRanges() {
      return true;
   }
}
