/*
 * Connects Vungle to the SDK as an interstitial-only network. getProvidedInterstitial obtains a
 * VunglePub for the configured application id, either taken out of the shared static pool or newly
 * created by reflection and initialised. It wires an event listener that reports to the client
 * view and plays the ad immediately. It then returns a wrapper that forwards pause and resume to
 * that VunglePub. Banner requests always throw.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.content.Context;

import com.nordenor.android.sdk.listeners.ClientVungleEventListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.AdvertisingNetworkParameter;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.InterstitialWrapper;
import com.nordenor.android.sdk.view.ViewWrapper;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides creation of <code>InterstitialWrapper</code> which is used
 * to show interstitial ads from <code>Vungle</code> AdNetwork.
 *
 */
public class VungleSupport extends AbstractAdNetworkSupport {

    private final String applicationId;

    /**
     * Pool keyed by application id, holding at most one VunglePub per id. This class only takes
     * instances out of it and never puts any in; the concurrent map lets that removal run from
     * several threads.
     */
    public static ConcurrentMap<String, VunglePub> vunglePubPool = new ConcurrentHashMap<String, VunglePub>();

    public VungleSupport(JSONObject adNetworkParams) throws JSONException {
        super();
        this.applicationId = getAdNetworkParameter(adNetworkParams, AdvertisingNetworkParameter.APPLICATION_ID);
    }

    @Override
    public ViewWrapper getProvidedView(Context context, AdType adType, AbstractAdClientView adClientView, boolean isInEditMode) {
        // Any banner request fails with this unchecked exception, so getProvidedInterstitial is
        // the only working path for this network.
        throw new UnsupportedOperationException("Vungle does not support banners");
    }

    @Override
    public InterstitialWrapper getProvidedInterstitial(Context context, AbstractAdClientView adClientView) {
        final VunglePub vunglePub = initVunglePub(context);

        ClientVungleEventListener eventListener = new ClientVungleEventListener(adClientView, applicationId, vunglePub);
        // The listener is set before playAd so that events from this play reach the client view.
        vunglePub.setEventListener(eventListener);

        vunglePub.playAd();

        return new InterstitialWrapper(vunglePub) {
            @Override
            public void pause() {
                vunglePub.onPause();
            }

            @Override
            public void resume() {
                vunglePub.onResume();
            }
        };
    }

    private VunglePub initVunglePub(Context context) {
        // Using remove rather than get means a second caller with the same id cannot receive the
        // same pooled instance. A pooled instance skips init and is only resumed.
        VunglePub pooledVunglePub = vunglePubPool.remove(applicationId);
        if (pooledVunglePub != null) {
            pooledVunglePub.onResume();
            return pooledVunglePub;
        }

        VunglePub result = createVunglePub();
        // Only freshly created instances are initialised. They receive the application context
        // rather than the caller's context, so the VunglePub does not keep a reference to an
        // activity.
        result.init(context.getApplicationContext(), applicationId);
        return result;
    }

    /**
     * Cached on first use and not synchronised, so concurrent first calls may each repeat the
     * lookup.
     */
    private static Constructor<VunglePub> constructor;

    /**
     * Builds a VunglePub through its declared no-argument constructor, made accessible so that a
     * non-public constructor can still be invoked. Each reflection failure is rethrown as an
     * unchecked RuntimeException that wraps the cause.
     */
    private static VunglePub createVunglePub() {
        try {
            if (constructor == null) {
                constructor = VunglePub.class.getDeclaredConstructor();
                constructor.setAccessible(true);
            }
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
