/*
 * Sends the saved tracking payload to the server when BeaFlusher says a flush is due, or always
 * when one is forced. flush reads the saved payload and asks GoogleAIDRepository for the
 * advertising ID. In that callback it adds the ID and the current POI coverage flag to the
 * payload, then passes it to executeBeaCall. On success the payload and analysis infos are cleared
 * through PayloadParamManager. On failure the request goes through the crypto helper and is saved
 * again. An optional MigrationFlushCallback hears the outcome only after that local work is done.
 */
package com.elnezo.cuebiqsdk.bea;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.coverage.CoverageRepository;
import com.elnezo.cuebiqsdk.encryption.ICryptoHelper;
import com.elnezo.cuebiqsdk.gdpr.MigrationFlushCallback;
import com.elnezo.cuebiqsdk.model.config.Settings;
import com.elnezo.cuebiqsdk.model.wrapper.TrackRequest;
import com.elnezo.cuebiqsdk.task.GoogleAIDRepository;

public class FlushFlow {

    final ICryptoHelper cryptoHelper;
    private final BeaFlusher beaFlusher;
    final PayloadParamManager payloadParamManager;
    final BeaRepository beaRepository;
    private final GoogleAIDRepository googleAIDRepository;
    final CoverageRepository coverageRepository;
    final BeaFlowCallback beaFlowCallback;

    public FlushFlow(final BeaFlusher beaFlusher, final ICryptoHelper cryptoHelper,
                     final PayloadParamManager payloadParamManager, final BeaRepository beaRepository, final GoogleAIDRepository googleAIDRepository,
                     final CoverageRepository coverageRepository, final BeaFlowCallback beaFlowCallback) {

        this.cryptoHelper = cryptoHelper;
        this.beaFlusher = beaFlusher;
        this.payloadParamManager = payloadParamManager;
        this.beaRepository = beaRepository;
        this.googleAIDRepository = googleAIDRepository;
        this.coverageRepository = coverageRepository;
        this.beaFlowCallback = beaFlowCallback;
    }

    final void executeBeaCall(final TrackRequest request, final MigrationFlushCallback migrationFlushCallback) {
        ElnezoSDKImpl.log("FlushFlow -> Flushing request...");
        // The repository turns the TrackRequest into its own call request; the outcome comes back
        // asynchronously through BeaCallCallback.
        beaRepository.executeCall(beaRepository.createRequest(request), new BeaCallCallback() {
            @Override
            public void onFail() {
                ElnezoSDKImpl.log("FlushFlow -> Failed! save request to file!");

                // Saving comes before notifying the callback. The next flush starts from
                // getSavedPayload, so it can pick this request up again.
                onFailureSaveRequest(request);
                if (migrationFlushCallback != null) {
                    migrationFlushCallback.onFail();
                }
            }

            @Override
            public void onSuccess(final FlushRequest flushRequest) {
                ElnezoSDKImpl.log("FlushFlow -> Success! clear payload and analysis infos!");
                // Clearing uses the FlushRequest returned by the repository, not the TrackRequest
                // passed in.
                payloadParamManager.clearPayloadAndAnalysisInfos(flushRequest);
                if (migrationFlushCallback != null) {
                    migrationFlushCallback.onSuccess();
                }
            }
        });
    }

    // Sends the saved payload when the flush is forced or BeaFlusher says it is time to flush.
    private void flush(final Settings settings, final boolean forcedFlush, final MigrationFlushCallback migrationFlushCallback) {

        TrackRequest request = beaRepository.getSavedPayload();
        // isTimeToFlush is evaluated even for a forced flush, though its result then only feeds
        // the log.
        final boolean flush = beaFlusher.isTimeToFlush(request, settings);

        ElnezoSDKImpl.log("FlushFlow -> flushing = " + flush);
        // When neither condition holds nothing is sent, and the migration callback, if any, is
        // never called.
        if (forcedFlush || flush) {
            ElnezoSDKImpl.log("FlushFlow -> is forced flush? " + forcedFlush);
            googleAIDRepository.retrieveGoogleAIDFromCacheIfExist(new GoogleAIDRepository.GoogleAIDRepositoryCallback() {
                @Override
                public void onBeaFlushStarted(String adId) {
                    // The ad ID and coverage flag are read at send time, inside the callback,
                    // rather than when the payload was saved.
                    executeBeaCall(beaRepository.updatePayloadWithAdIdAndCoverageInfo(request,
                            adId, coverageRepository.isPoiCoverageEnabled()), migrationFlushCallback);
                }
            });
        }
    }

    final void onFailureSaveRequest(final TrackRequest request) {
        // The saved payload is whatever handleFailRequest returns for the request, not necessarily
        // the request itself.
        beaRepository.savePayload(cryptoHelper.handleFailRequest(request));
    }

    /**
     * This is the routine path: it sends only when BeaFlusher agrees and has no outcome callback.
     */
    void flush(final Settings settings) {
        flush(settings, false, null);
    }


    /**
     * This sends regardless of BeaFlusher's decision and reports success or failure to the given
     * callback.
     */
    public void forcedFlush(final Settings settings, final MigrationFlushCallback migrationFlushCallback) {
        flush(settings, true, migrationFlushCallback);
    }

}
