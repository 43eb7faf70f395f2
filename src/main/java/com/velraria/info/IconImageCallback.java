/*
 * Receives the result of loading a VAST icon bitmap and puts it into the VpaidLayout's icon view.
 * onFailure marks the icon handled and starts one ImageDownloadTask for imageUrl, with this object
 * as its callback, so the download reports back through onResult or onFailure. onResult posts a
 * task to the layout handler. That task wires the click action, sets the bitmap, and either shows
 * the icon at once or stores its offset and duration. ShowIconAtOffsetRunnable later reads those
 * stored values to show and hide the icon.
 */
package com.velraria.info;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

final class IconImageCallback implements ResultCallback // show icon in video layout
{
    /**
     * Offset and duration are raw time strings. Only those containing ':' are later parsed by
     * VpaidLayout.parseTime.
     */
    IconImageCallback(VpaidLayout layout, String iconClickUrl, XmlParser.IconParser parser, String iconOffset, String iconDuration, String iconImageUrl)
    {
        vpaidLayout = layout;
        clickUrl = iconClickUrl;
        iconParser = parser;
        offset = iconOffset;
        duration = iconDuration;
        imageUrl = iconImageUrl;
    }

    @Override
    public final void onFailure()
    {
        // Marks the icon as handled, then downloads imageUrl with this same callback. Only the
        // first call downloads, so a download that keeps failing is not started again and again.
        vpaidLayout.iconLoaded = true;
        if (downloadStarted)
        {
            return;
        }
        downloadStarted = true;
        (new ImageDownloadTask(imageUrl, this)).execute(new Void[0]);
    }

    @Override
    public final void onResult(Object result)
    {
        // A null bitmap goes to the else branch below, so no view work is posted.
        final Bitmap bitmap = (Bitmap)result;
        try
        {
            if (bitmap != null)
            {
                // All view changes for the icon go through the layout's handler rather than
                // running in this callback.
                vpaidLayout.handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        try
                        {
                            // A click listener is attached only when a non-empty click URL exists;
                            // otherwise the icon has no click action.
                            if (clickUrl != null && !clickUrl.isEmpty())
                            {
                                vpaidLayout.iconView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public final void onClick(View view)
                                    {
                                        try
                                        {
                                            // The URL opens before tracking is sent, so a failure
                                            // while opening skips the click tracking. Stopping
                                            // playback and scheduling the refresh still run after
                                            // the catch.
                                            IntentLauncher.openUrl(vpaidLayout.activity, clickUrl);
                                            // Click tracking URLs come from the parser at click
                                            // time, not at construction.
                                            Set<String> set = iconParser.getIconClickTracking();
                                            if (set != null && !set.isEmpty())
                                            {
                                                // The set is copied into an array sized to it
                                                // because sendTrackingUrls takes an array.
                                                String trackingUrls[] = new String[set.size()];
                                                set.toArray(trackingUrls);
                                                AdLog.info("Sending icon click tracking: ");
                                                // The iconClick parameter is added only when there
                                                // are tracking URLs to send.
                                                vpaidLayout.trackingParams.add(new BasicNameValuePair("iconClick", "1"));
                                                VpaidLayout.sendTrackingUrls(vpaidLayout, trackingUrls);
                                            }
                                        }
                                        catch (Exception exception)
                                        {
                                            AdLog.error((new StringBuilder("Icon clicked failed:")).append(exception.getMessage()).toString());
                                        }
                                        // Playback is stopped only if it has started or is paused.
                                        if (vpaidLayout.videoView != null && (vpaidLayout.videoStarted || vpaidLayout.videoPaused))
                                        {
                                            // stopPlayback is skipped when neither flag is set.
                                            vpaidLayout.videoView.stopPlayback();
                                        }
                                        // Whether or not opening the URL succeeded, a refresh is
                                        // scheduled with the click refresh delay from the layout
                                        // config.
                                        vpaidLayout.scheduleRefresh(vpaidLayout.config.getClickRefreshTime());
                                    }
                                });
                            }
                            // The bitmap is set and iconLoaded marked before the timing rules run,
                            // so a failure in time parsing still leaves the image in place.
                            vpaidLayout.iconView.setImageBitmap(bitmap);
                            vpaidLayout.iconLoaded = true;
                            (new StringBuilder("offset: ")).append(offset).append(", duration: ").append(duration);
                            AdLog.init();
                            // Only colon-formatted times are parsed. With a timed offset the icon
                            // stays hidden here, and its duration is read only in this branch.
                            if (offset != null && offset.contains(":"))
                            {
                                // parseTime yields milliseconds, truncated to whole seconds here;
                                // e.g. 5500 becomes 5.
                                vpaidLayout.iconOffsetSeconds = VpaidLayout.parseTime(offset) / 1000L;
                                // ShowIconAtOffsetRunnable compares iconOffsetSeconds with the
                                // playback position and, once shown, hides the icon after
                                // iconDurationMillis when that is positive.
                                if (duration != null && duration.contains(":"))
                                {
                                    vpaidLayout.iconDurationMillis = VpaidLayout.parseTime(duration);
                                }
                            } else
                            if (duration != null && duration.contains(":"))
                            {
                                // Without an offset but with a duration, the icon is shown at once
                                // and the duration is kept in milliseconds.
                                try
                                {
                                    vpaidLayout.iconView.setVisibility(View.VISIBLE);
                                    // If parseTime throws, visibility was already set first, so
                                    // the icon still shows but with no duration recorded.
                                    vpaidLayout.iconDurationMillis = VpaidLayout.parseTime(duration);
                                }
                                catch (Exception exception1)
                                {
                                    AdLog.logQuietly("Exception in icon time delay: duration", exception1);
                                }
                            } else
                            {
                                // With neither time, the icon is shown at once and no duration is
                                // recorded.
                                vpaidLayout.iconView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception exception)
                        {
                            AdLog.logQuietly("Exception in icon time delay", exception);
                        }
                    }
                });
            } else
            {
                // A null bitmap leaves the icon unloaded and schedules nothing.
                vpaidLayout.iconLoaded = false;
            }
        }
        catch (Exception exception)
        {
            AdLog.logQuietly("FormatIcon issue", exception);
        }
    }

    /**
     * Guards against starting a second ImageDownloadTask when onFailure is called again.
     */
    private boolean downloadStarted;
    private final String clickUrl;
    private final String duration;
    /**
     * Read when the icon is clicked to get its click tracking URLs.
     */
    final XmlParser.IconParser iconParser;
    private final String imageUrl;
    private final String offset;
    private final VpaidLayout vpaidLayout;
}
