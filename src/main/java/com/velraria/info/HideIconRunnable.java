/*
 * Hides the layout's icon view when posted, for example after the delay set up by hideIconAfter,
 * and leaves a missing icon view alone.
 */
package com.velraria.info;

import android.view.View;

final class HideIconRunnable implements Runnable {
    HideIconRunnable(VpaidLayout layout)
    {
        vpaidLayout = layout;
    }

    @Override
    public final void run()
    {
        // Does nothing when no icon view exists.
        if (vpaidLayout.iconView != null)
        {
            vpaidLayout.iconView.setVisibility(View.GONE);
        }
    }

    private final VpaidLayout vpaidLayout;
}
