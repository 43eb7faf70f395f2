package com.velraria.info;

final class HideIconRunnable implements Runnable {
    HideIconRunnable(VpaidLayout layout)
    {
        vpaidLayout = layout;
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
