/*
 * Checks that an INSTALL_REFERRER broadcast aimed at the app's package reaches
 * CampaignTrackingReceiver, read back through its static lastReferrer.
 */
package org.openintents.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    @Test
    public void installReferrerReachesTheCampaignReceiver() {
        // The static field outlives earlier tests, so it is cleared first; otherwise an old value
        // could pass the check.
        CampaignTrackingReceiver.lastReferrer = null;
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=test");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast delivery waits on the main looper, and idling it runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", CampaignTrackingReceiver.lastReferrer);
    }
}
