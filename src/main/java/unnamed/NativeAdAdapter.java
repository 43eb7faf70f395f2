/*
 * A MoPub ad adapter that inserts native ads into a list adapter at positions set by client-side
 * positioning. It also exposes the original adapter as a public field.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.Adapter;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;

public final class NativeAdAdapter extends MoPubAdAdapter {

    public Adapter wrappedAdapter;

    public NativeAdAdapter(@NonNull Activity activity,
                           @NonNull Adapter originalAdapter,
                           @NonNull MoPubNativeAdPositioning.MoPubClientPositioning moPubClientPositioning) {
        super(activity, originalAdapter, moPubClientPositioning);
        // Kept so callers can reach the adapter without the inserted ad positions.
        this.wrappedAdapter = originalAdapter;
    }
}
