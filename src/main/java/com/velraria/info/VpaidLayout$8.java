package com.velraria.info;

final class VpaidLayout$8 implements Runnable {
    VpaidLayout$8(VpaidLayout VpaidLayout1)
    {
        vpaidLayout = VpaidLayout1;
    }

    @Override
    public final void run()
    {
        // Does nothing when no icon view exists; 8 is View.GONE.
        if (vpaidLayout.iconView != null)
        {
            vpaidLayout.iconView.setVisibility(8);
        }
    }

    private final VpaidLayout vpaidLayout;
}
