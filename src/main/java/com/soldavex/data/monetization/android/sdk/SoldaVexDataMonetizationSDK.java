/*
 * Turns a credential response into a list of running network wrappers and keeps them in step with
 * consent changes and permission results. init() stores the application and listener and starts an
 * asynchronous credential load. successLoadCredential parses the JSON into a ResponseParser and
 * starts DataSdkManager with its device info, passing itself along. onDeviceFindSuccess then posts
 * initialize() to the main thread, which registers the consent listener, creates the wrappers and
 * calls init() on each. Each loop over the wrappers catches NoClassDefFoundError, so a wrapper
 * whose classes are absent at run time is logged and skipped while the others still run.
 */
package com.soldavex.data.monetization.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.soldavex.data.monetization.android.sdk.consent.SoldaVexDataConsentManager;
import com.soldavex.data.monetization.android.sdk.consent.SoldaVexDataConsentStatusUpdateListener;
import com.soldavex.data.monetization.android.sdk.consent.model.ConsentStatus;
import com.soldavex.data.monetization.android.sdk.state.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.CredentialLoader;
import unnamed.CredentialCallback;
import unnamed.NetworkCredential;
import unnamed.TutelaWrapper;
import unnamed.AreametricsWrapper;
import unnamed.VenpathWrapper;
import unnamed.MobknowWrapper;
import unnamed.ElephantdataWrapper;
import unnamed.PubmintWrapper;
import unnamed.ElnezoWrapper;
import unnamed.OneAudienceWrapper;
import unnamed.OpenSignalWrapper;
import unnamed.NetworkWrapper;
import unnamed.ResponseParser;
import unnamed.DataLog;
import unnamed.PermissionResultListener;
import unnamed.SdkStage;
import unnamed.DataSdkManager;

/**
 * Entry point for the data SDK. It loads credentials, waits for the device callback, then builds
 * and starts each network wrapper that has a credential and reports itself available. The state
 * moves forward, NONE to INITIAL to COMPLETED, so one instance initializes at most once until
 * destroy() sets it back to NONE.
 */
public class SoldaVexDataMonetizationSDK
implements DataMonetizationSDK, CredentialCallback, PermissionResultListener {

    /**
     * Registered in initialize() and removed in destroy(), so it hears of consent changes only
     * between those two calls. A change that arrives before the state reaches COMPLETED is only
     * logged, which keeps update() off a wrapper list that is still being built. A failed update
     * is only logged and changes nothing.
     */
    private SoldaVexDataConsentStatusUpdateListener onDataConsentStatusChangedListener = new SoldaVexDataConsentStatusUpdateListener() {
        @Override
        public void onDataConsentStateUpdated(ConsentStatus consentStatus) {
            DataLog.log("DATASDK", "onConsentStateUpdated : consentStatus = " + consentStatus);
            if (state == State.COMPLETED) // only after initialization completed
                updateStatus();
        }

        @Override
        public void onDataConsentStateUpdateFailed(String errorDescription) {
            DataLog.log("DATASDK", errorDescription);
        }
    };
    private Application application;
    /**
     * Set only by the Activity overload of init(), so it stays null after init(Application, ...);
     * createOneAudienceWrapper passes it to its wrapper as it is.
     */
    private Activity activity;
    /**
     * Created in successLoadCredential; every create*Wrapper method reads its credential from it,
     * so wrappers can be built only after credentials have loaded.
     */
    private ResponseParser responseParser;
    /**
     * Holds only wrappers that had a credential and reported isAvailable(), in creation order,
     * which is also the order of their init(), update() and permission calls.
     */
    private List<NetworkWrapper> networkWrappers = new ArrayList<>();
    private State state = State.NONE;
    private SoldaVexSdkInitializationListener initializationListener;

    /**
     * Restarts DataSdkManager at the INIT stage with the device info from NetworkWrapper, then
     * calls update() on each wrapper. It runs after a consent change once initialization has
     * completed, and when init() is called again after completion.
     */
    private void updateStatus() {
        DataSdkManager.getInstance().start(application, SdkStage.INIT, NetworkWrapper.getDeviceInfo());

        for (NetworkWrapper networkWrapper : networkWrappers) {
            if (networkWrapper != null) {
                try {
                    networkWrapper.update();
                }
                catch (NoClassDefFoundError e) {
                    DataLog.log("DATASDK", e.getMessage());
                }
            }
        }
    }

    @Override
    public void init(Activity activity, SoldaVexSdkInitializationListener listener) {
        // Kept before initialization starts because createOneAudienceWrapper later builds its
        // wrapper from this activity rather than from the application.
        this.activity = activity;
        initVariable(activity.getApplication(), listener);
    }

    @Override
    public void init(Application application, SoldaVexSdkInitializationListener listener) {
        initVariable(application, listener);
    }

    private void initVariable(Application application,
                              SoldaVexSdkInitializationListener listener) {
        this.application = application;
        this.initializationListener = listener;
        // Application and listener are stored first, because the asynchronous callbacks that
        // follow read both fields.
        tryToLoadCredentials();
    }

    @Override
    public void destroy() {
        DataLog.log("DATASDK", "[SoldaVexDataMonetizationSDK] : destroy");
        // Wrappers are cleared and the state is reset. After destroy(), initialized() returns
        // false and a later init() loads and builds everything again.
        if (application != null) {
            SoldaVexDataConsentManager.getInstance(application.getApplicationContext())
                    .removeDataConsentStatusChangedListener(onDataConsentStatusChangedListener);
            networkWrappers.clear();
            state = State.NONE;
        }
        // Runs even when init() was never called and application is null, so DataSdkManager is
        // stopped in every case.
        DataSdkManager.getInstance().stop();
    }

    private void tryToLoadCredentials() {
        DataLog.log("DATASDK",
                "[SoldaVexDataMonetizationSDK] : tryToLoadCredentials : state = " + state);
        // The state stays NONE until initialize() runs, so an init() made while credentials are
        // still loading takes the NONE branch and starts another load. After COMPLETED, init()
        // only pushes the current status to the wrappers and the listener is not called. INITIAL,
        // while the wrappers are being built, reports failure.
        switch (state) {
            case NONE:
                new CredentialLoader(this).load();
                break;
            case COMPLETED:
                updateStatus();
                break;
            default:
                initializationListener
                        .onInitializationFailed("Method init() need to call only once.");
                break;
        }
    }

//region Initialization
    private void initialize() {
        DataLog.log("DATASDK",
                "[SoldaVexDataMonetizationSDK] : initialize : state = " + state);
        // Only the first device callback after a NONE state builds wrappers; a second callback
        // finds INITIAL or COMPLETED and reports failure instead.
        if (state == State.NONE) {
            DataSdkManager.getInstance().start(application, SdkStage.INIT, NetworkWrapper.getDeviceInfo());

            SoldaVexDataConsentManager.getInstance(application.getApplicationContext())
                    .addDataConsentStatusChangedListener(onDataConsentStatusChangedListener);
            // INITIAL marks wrappers as under construction, so tryToLoadCredentials takes its
            // failure branch instead of loading credentials again.
            state = State.INITIAL;
            // Wrappers are created before any is initialized. COMPLETED is set only after every
            // init() returns, so consent updates and permission results are ignored until then.
            // The success callback comes after the state change, so initialized() already returns
            // true inside it.
            createInstanceWrappers();
            initNetworks();
            state = State.COMPLETED;
            initializationListener.onInitializationSuccess();
        } else {
            initializationListener
                    .onInitializationFailed("Method init() need to call only once.");
        }
    }

    private void initNetworks() {
        DataLog.log("DATASDK",
                "" + (getClass().getSimpleName()) + "    initNetworks  ");
        if (networkWrappers != null && networkWrappers.size() > 0) {
            for (NetworkWrapper networkWrapper : networkWrappers) {
                try {
                    // init 'networkWrapper'
                    networkWrapper.init();
                }
                catch (NoClassDefFoundError e) {
                    DataLog.log("DATASDK", e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean initialized() {
        return state == State.COMPLETED;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity,
                                           int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Permission results that arrive before initialization completes are dropped, not queued.
        if (state != State.COMPLETED)
            return;
        for (NetworkWrapper networkWrapper : networkWrappers) {
            if (networkWrapper != null) {
                try {
                    // 'NetworkWrapper' need permissions result
                    networkWrapper.onRequestPermissionsResult(activity,
                            requestCode,
                            permissions,
                            grantResults);
                }
                catch (NoClassDefFoundError e) {
                    DataLog.log("DATASDK", e.getMessage());
                }
            }
        }
    }
//endregion

//region NetworkWrapper
    private void createInstanceWrappers() {
        // creating of wrapper objects
        createTutelaWrapper();
        // Each create call is independent: a missing credential or an unavailable wrapper skips
        // that one network only. For example, a response with credentials under two of the keys
        // gives at most two wrappers.
        createAreametricsWrapper();
        createVenpathWrapper();
        createMobknowWrapper();
        createElephantdataWrapper();
        createPubmintWrapper();
        createElnezoWrapper();
        createOneAudienceWrapper();
        createOpenSignalWrapper();
    }

    private void createTutelaWrapper() {
        // Every create*Wrapper method follows this pattern: look up the credential under the
        // wrapper's key, cast it, build the wrapper only when both the credential and the
        // application are non-null, and keep it only if isAvailable() returns true.
        NetworkCredential networkCredential =
                (NetworkCredential) responseParser.getCredentials().get(TutelaWrapper.KEY_TUTELA);
        NetworkWrapper networkWrapper;
        if (application != null && networkCredential != null) {
            networkWrapper = new TutelaWrapper(application, networkCredential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "TutelaWrapper was created");
            }
        }
    }

    private void createAreametricsWrapper() {
        NetworkCredential credential =
                (NetworkCredential) responseParser.getCredentials().get(AreametricsWrapper.KEY_AREAMETRICS);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new AreametricsWrapper(application, credential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "AreametricsNetworkWrapper was created");
            }
        }
    }

    private void createVenpathWrapper() {
        NetworkCredential credential = (NetworkCredential) responseParser.getCredentials().get(VenpathWrapper.KEY_VENPATH);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new VenpathWrapper(application, credential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "VenpathWrapper was created");
            }
        }
    }

    private void createMobknowWrapper() {
        NetworkCredential credential = (NetworkCredential) responseParser.getCredentials().get(MobknowWrapper.KEY_MOBKNOW);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new MobknowWrapper(application, credential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "MobknowWrapper was created");
            }
        }
    }

    private void createElephantdataWrapper() {
        NetworkCredential credential =
                (NetworkCredential) responseParser.getCredentials().get(ElephantdataWrapper.KEY_ELEPHANT_DATA);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new ElephantdataWrapper(application, credential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "ElephantdataWrapper was created");
            }
        }
    }

    private void createPubmintWrapper() {
        NetworkCredential credential =
                (NetworkCredential) responseParser.getCredentials().get(PubmintWrapper.KEY_PUBMINT);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new PubmintWrapper(application, credential);
            if (networkWrapper.isAvailable()) { // if 'networkWrapper' CAN BE USED
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "PubmintWrapper was created");
            }
        }
    }

    private void createElnezoWrapper() {
        NetworkCredential credential = (NetworkCredential) responseParser.getCredentials().get(ElnezoWrapper.KEY_ELNEZO);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new ElnezoWrapper(application, credential);
            if (networkWrapper.isAvailable()) {
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "ElnezoWrapper was created");
            }
        }
    }

    private void createOpenSignalWrapper() {
        NetworkCredential credential =
                (NetworkCredential) responseParser.getCredentials().get(OpenSignalWrapper.KEY_OPEN_SIGNAL);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            networkWrapper = new OpenSignalWrapper(application, credential);
            if (networkWrapper.isAvailable()) {
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "OpenSignalWrapper was created");
            }
        }
    }

    private void createOneAudienceWrapper() {
        NetworkCredential credential = (NetworkCredential) responseParser.getCredentials().get(OneAudienceWrapper.KEY_ONE_AUDIENCE);
        NetworkWrapper networkWrapper;
        if (application != null && credential != null) {
            // Unlike the other wrappers this one is built from the activity, although the null
            // check is made on the application.
            networkWrapper = new OneAudienceWrapper(activity, credential);
            if (networkWrapper.isAvailable()) {
                networkWrappers.add(networkWrapper);
                DataLog.log("DATASDK", "OneAudienceWrapper was created");
            }
        }
    }
//endregion

//region CredentialCallback
    @Override
    public void successLoadCredential(JSONObject jsonObject) {
        DataLog.log("DATASDK",
                "[SoldaVexDataMonetizationSDK] : successLoadCredential");
        // Any earlier parser is replaced. The device info from this response goes to
        // DataSdkManager, and the device callbacks below follow from that step.
        responseParser = new ResponseParser(jsonObject);
        DataSdkManager.getInstance().start(application, responseParser.getDeviceInfo(), this);
    }

    @Override
    public void failedLoadCredential() {
        // The state stays NONE, so a later init() loads again.
        DataLog.log("DATASDK", "[SoldaVexDataMonetizationSDK] : failedLoadCredential");
        initializationListener.onInitializationFailed("Failed to load credentials.");
    }
//endregion

//region DeviceFindListener
    @Override
    public void onDeviceFindSuccess() {
        DataLog.log("DATASDK", "[SoldaVexDataMonetizationSDK] : onDeviceFindSuccess");
        // Posting to the main looper makes initialize() run on the main thread whatever thread
        // delivered this callback, and only after this method has returned.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        initialize();
                    }
                });
    }

    @Override
    public void onDeviceFindFailed(String errorDescription) {
        // As with a credential failure, the state stays NONE and the init listener hears of it.
        DataLog.log("DATASDK", "onDeviceFindFailed: " + errorDescription);
        initializationListener.onInitializationFailed(errorDescription);
    }
//endregion

}
