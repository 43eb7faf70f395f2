package com.velraria.info;

final class VpaidLayout$7 implements Runnable
// hide the loading views
{
    VpaidLayout$7(VpaidLayout VpaidLayout1)
    {
    	vpaidLayout = VpaidLayout1;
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
