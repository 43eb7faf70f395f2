/*
 * Wraps the platform Notification.Builder. The nested Builder collects title, text, intent, icon
 * and progress, and build() passes them on in one chain.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Notifications for platforms before channels (SDK < 26). */
public final class LegacyNotifications {
    private LegacyNotifications() {
    }

    public static final class Builder {
        private final Context context;
        public PendingIntent contentIntent;
        public CharSequence contentTitle;
        public CharSequence contentText;
        private int smallIcon;
        /**
         * A percentage, since build always passes 100 as the maximum; e.g. 40 fills two fifths of
         * the bar.
         */
        private int progress;
        /**
         * When true the platform shows a moving bar and ignores progress.
         */
        private boolean indeterminate;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSmallIcon(int icon) {
            smallIcon = icon;
            return this;
        }

        /** A bar of progress out of 100. */
        public Builder setProgress(int progress, boolean indeterminate) {
            this.progress = progress;
            this.indeterminate = indeterminate;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            return new Notification.Builder(context)
                    .setContentIntent(contentIntent)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(smallIcon)
                    .setProgress(100, progress, indeterminate)
                    .build();
        }
    }
}
