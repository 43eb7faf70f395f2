/*
 * Base for network sessions of cloud services; the constructor passes thread, context and server
 * settings straight to NetworkSession.
 */
package unnamed;

import android.content.Context;

public abstract class CloudSession extends NetworkSession {
   public CloudSession(JobThread jobThread, Context context, ServerSettings serverInfo) {
      super(jobThread, context, serverInfo);
   }

   /**
    * Cloud sessions always report range support, and subclasses cannot override this.
    */
   @Override
   public final boolean supportsRanges() {
      return true;
   }
}
