/*
 * Detaches one view from the activity's content area when run, typically posted by the VpaidLayout
 * that owns the activity.
 */
package com.velraria.info;

import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Removes the ImageView with id 439759797 from the activity's content frame. If the frame or the
 * view is absent, nothing changes. Any exception is only logged.
 */
final class RemoveCloseButtonRunnable implements Runnable // remove the close button from the content view
{
    RemoveCloseButtonRunnable(VpaidLayout layout)
    {
        vpaidLayout = layout;
    }

    @Override
    public final void run()
    {
        try
        {
            AdLog.init();
            // Any lookup or cast failure here goes to the catch, so run never throws.
            FrameLayout framelayout = (FrameLayout)vpaidLayout.activity.findViewById(android.R.id.content);
            if (framelayout != null)
            {
                // findViewById searches the whole subtree of the frame, while removeView acts on
                // the frame itself.
                ImageView imageview = (ImageView)framelayout.findViewById(439759797);
                if (imageview != null)
                {
                    framelayout.removeView(imageview);
                }
                AdLog.init();
            }
        }
        catch (Exception exception)
        {
            AdLog.logQuietly("RemoveClose error", exception);
        }
    }

    private final VpaidLayout vpaidLayout;
}
