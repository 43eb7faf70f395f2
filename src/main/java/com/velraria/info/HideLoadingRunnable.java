package com.velraria.info;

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
            // '\b' is char 8, the value of View.GONE, so both views are removed from layout.
            vpaidLayout.loadingView.setVisibility('\b');
            vpaidLayout.loadingContainer.setVisibility('\b');
        }
        catch (Exception exception) { }
    }

    private final VpaidLayout vpaidLayout;
}
