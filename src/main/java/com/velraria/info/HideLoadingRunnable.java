/*
 * Hides the layout's loading spinner and its container when run.
 */
package com.velraria.info;

import android.view.View;

final class HideLoadingRunnable implements Runnable
// hide the loading views
{
    HideLoadingRunnable(VpaidLayout layout)
    {
    	vpaidLayout = layout;
    }

    @Override
    public final void run()
    {
        try
        {
            // Both views are removed from layout.
            vpaidLayout.loadingView.setVisibility(View.GONE);
            vpaidLayout.loadingContainer.setVisibility(View.GONE);
        }
        catch (Exception exception) { }
    }

    private final VpaidLayout vpaidLayout;
}
