/*
 * Shows the VAST icon once video playback reaches the offset that IconImageCallback stored in
 * iconOffsetSeconds.
 */
package com.velraria.info;

import android.view.View;

import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

final class ShowIconAtOffsetRunnable implements Runnable // show the icon once playback reaches its offset
{
    ShowIconAtOffsetRunnable(VpaidLayout layout)
    {
        vpaidLayout = layout;
    }

    @Override
    public final void run()
    {
    	 // Polls once a second until playback reaches iconOffsetSeconds. An exception ends the
    	 // polling because nothing is reposted.
    	 try
         {
             // Milliseconds truncated to whole seconds; e.g. 4500 becomes 4.
             long positionSeconds = vpaidLayout.videoView.getCurrentPosition() / 1000L;
             // For example, with an offset of 5 s, a position of 4500 ms gives 4, so it reposts.
             // At 5000 ms it gives 5, which meets the offset, so the icon appears.
             if (vpaidLayout.iconOffsetSeconds <= positionSeconds)
             {
                 vpaidLayout.iconView.setVisibility(View.VISIBLE);
                 // The iconView parameter is added once, at the moment of showing, before the view
                 // tracking URLs are sent.
                 vpaidLayout.trackingParams.add(new BasicNameValuePair("iconView", "1"));
                 Set<String> set = vpaidLayout.vastAd.getIconParser().getIconViewTracking();
                 if (set != null && !set.isEmpty())
                 {
                     String trackingUrls[] = new String[set.size()];
                     set.toArray(trackingUrls);
                     AdLog.info("Sending icon view tracking: ");
                     VpaidLayout.sendTrackingUrls(vpaidLayout, trackingUrls);
                 }
                 if (vpaidLayout.iconDurationMillis > 0L)
                 {
                     // The hide is scheduled only for a positive duration. With none recorded, the
                     // icon stays visible.
                     VpaidLayout.hideIconAfter(vpaidLayout, vpaidLayout.iconDurationMillis);
                 }
                 // Drops any pending repost so the icon tracking is sent only once.
                 vpaidLayout.handler.removeCallbacks(this);
             } else
             {
                 // Reposts this same instance, so the poll repeats until the offset is reached or
                 // an exception ends it.
                 vpaidLayout.handler.postDelayed(this, 1000L);
             }
         }
         catch (Exception exception)
         {
             AdLog.logQuietly("applyIconOffset", exception);
         }
    }

    private final VpaidLayout vpaidLayout;
}
