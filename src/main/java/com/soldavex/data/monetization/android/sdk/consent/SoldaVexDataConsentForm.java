/*
 * Base for a consent form that asks the user about data collection. A Builder collects the context
 * and the listener. createBuilder returns the builder of the dialog subclass, whose build() makes
 * the concrete form. load() and show() run the same guard: a null context or a finishing Activity
 * is reported through the listener when one is set, and the subclass's loadForm() or showForm()
 * runs only when the guard passes.
 */
package com.soldavex.data.monetization.android.sdk.consent;

import android.app.Activity;
import android.content.Context;

import unnamed.R;

/**
 * Represents a form which asks user for consent to data collection.
 */
public abstract class SoldaVexDataConsentForm {

    SoldaVexDataConsentManager consentInformationManager;
    Context context;
    SoldaVexConsentFormListener soldaVexConsentFormListener;

    SoldaVexDataConsentForm(Builder builder) {
        this.context = builder.context;
        this.soldaVexConsentFormListener = builder.soldaVexConsentFormListener;
        // The form shares the process-wide consent manager, which is built from the builder's
        // context on first use.
        this.consentInformationManager = SoldaVexDataConsentManager.getInstance(builder.context);
    }

    /**
     * builder used to create {@link SoldaVexDataConsentForm}
     */
    public static abstract class Builder {

        Context context;
        SoldaVexConsentFormListener soldaVexConsentFormListener;
        long repeatTime;

        Builder(Context context) {
            this.context = context;
        }

        public abstract Builder withListener(SoldaVexConsentFormListener soldaVexConsentFormListener);

        public abstract Builder withPayOption();

        public abstract Builder withLaterRepeatingByDay(int daysCount);

        public abstract Builder withLaterRepeatingByHours(int hours);

        public abstract Builder withLaterRepeatingByMilliseconds(long milliseconds);

        public abstract SoldaVexDataConsentForm build();

    }
    /**
     * Factory method which creates {@link Builder} for ConsentForm
     *
     * @param context Any available Context.
     * @return new instance of ConsentForm {@link Builder}
     */
    public static Builder createBuilder(Context context) {
        // Callers never pick a subclass; the builder returned here decides which concrete form
        // build() produces.
        return SoldaVexDataDialogConsentForm.getBuilder(context);
    }


    /**
     * Loads the form and calls either onConsentFormLoaded or onConsentFormError.
     */
    public final void load() {
        if (context == null) {
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError("Context is null.");
            }
            return;
        }

        // A finishing Activity cannot host the form, so the error is reported through the listener
        // and loadForm() is not called.
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.current_activity_destroying));
            }
            return;
        }

        loadForm();
    }

    /**
     * Shows consent dialogue to the user.
     */
    public final void show() {
        // Same guard as load(), so show() can be called safely without calling load() first;
        // failures are reported through the listener, not thrown.
        if (context == null) {
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError("Context is null.");
            }
            return;
        }

        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.current_activity_destroying));
            }
            return;
        }

        showForm();
    }

    /**
     * Internal methods
     */
//region Abstract Methods
    protected abstract void loadForm();

    protected abstract void showForm();
//endregion

}
