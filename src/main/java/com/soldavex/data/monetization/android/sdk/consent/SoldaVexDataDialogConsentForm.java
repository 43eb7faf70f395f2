/*
 * Builds a one-time AlertDialog consent form and reports each user choice through the inherited
 * listener and consentInformationManager. getBuilder hands out a CustomConsentBuilder; its with*
 * calls set the pay button and the "later" repeat delay, and build copies them into the form.
 * loadForm must run before showForm: it creates the dialog and moves loadState to LOADED, and
 * showForm refuses to show anything until then. Accept stores ALLOWED, later stores FORBIDDEN and
 * saves a repeat time, and pay stores nothing and reports the current status with the pay flag
 * set.
 */
package com.soldavex.data.monetization.android.sdk.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.soldavex.data.monetization.android.sdk.consent.model.ConsentStatus;

import unnamed.R;
import unnamed.DataLog;

/**
 * Dialog-based consent form. loadForm builds the dialog once per instance. Every button cancels
 * the dialog without destroying it, so the same dialog can be shown again.
 */
class SoldaVexDataDialogConsentForm extends SoldaVexDataConsentForm {

    /**
     * Long, so an int count is promoted before multiplying. For example, 364 days × 86,400,000 =
     * 31,449,600,000 ms, which exceeds int range.
     */
    static long DAY_MILLISECONDS = 24 * 3600 * 1000, // 24h * 3600sec * 1000ms
            HOUR_MILLISECONDS =      3600 * 1000; // 3600sec * 1000ms

    /**
     * Null until loadForm creates it. After that the same instance is shown again on each
     * showForm, because buttons only cancel it.
     */
    private Dialog dialog;
    /**
     * Moves only forward, from NOT_READY to LOADING to LOADED, and is never reset, so a form
     * instance is loaded at most once.
     */
    private LoadState loadState = LoadState.NOT_READY;

    /**
     * Copied from the builder. When true, createDialog adds a neutral pay button.
     */
    private boolean payOption;
    /**
     * Delay in milliseconds handed to saveDateTimeForRepeating when "later" is tapped. It stays 0
     * when no repeat setter on the builder accepted a value.
     */
    private long repeatTime;

    /**
     * Private, so instances come only from CustomConsentBuilder.build, which getBuilder provides.
     */
    private SoldaVexDataDialogConsentForm(CustomConsentBuilder builder) {
        super(builder);
        this.payOption = builder.payOption;
        this.repeatTime = builder.repeatTime;
    }

    /**
     * A labelRes of 0 means the label is stored as a plain string in nonLocalizedLabel rather than
     * as a resource.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0
                ? applicationInfo.nonLocalizedLabel.toString()
                : context.getString(stringId);
    }

    /**
     * Returns the concrete builder typed as the base Builder, so callers chain the with* overrides
     * below and then call build.
     */
    static Builder getBuilder(Context context) {
        return new CustomConsentBuilder(context);
    }

//region Dialog
    private Dialog createDialog() {
        // Builds the dialog without showing it. The button listeners read the inherited listener
        // and consentInformationManager fields when they are clicked, not when the dialog is
        // built.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_privacy_statement);
        String applicationName = getApplicationName(context);
        // The message is HTML. The link becomes clickable only because onShow sets
        // LinkMovementMethod on the message view.
        String formattedText = "Accept <b>" + applicationName + "</b>" + " " + " Terms of how your data may be collected, used and disclosed by application. " + "<a " + "href='" + SoldaVexDataConsentManager.PRIVACY_POLICY_URL + "'>" + "Learn more.</a>";
        Spanned spannedText;
        // The flag-taking fromHtml overload exists from API 24 (N). Older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannedText = Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedText = Html.fromHtml(formattedText);
        }
        builder.setMessage(spannedText);

        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only "later" records a repeat time. Once that time passes,
                // requestDataConsentStatusUpdate reports FORBIDDEN as UNKNOWN.
                SoldaVexConsentManagerStorage.saveDateTimeForRepeating(context, repeatTime);
                // "Later" counts as a refusal for now: FORBIDDEN is stored alongside the repeat
                // time saved just above.
                ConsentStatus consentStatus = ConsentStatus.FORBIDDEN;
                // setConsentStatus saves and notifies only when the status actually changes.
                consentInformationManager.setConsentStatus(consentStatus);
                if (soldaVexConsentFormListener != null) {
                    soldaVexConsentFormListener.onConsentFormClosed(consentStatus, false);
                }
                // This dialog is the click parameter, which shadows the field. Both refer to the
                // same dialog object.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Accepting stores ALLOWED and saves no repeat time.
                ConsentStatus consentStatus = ConsentStatus.ALLOWED;
                consentInformationManager.setConsentStatus(consentStatus);
                if (soldaVexConsentFormListener != null) {
                    soldaVexConsentFormListener.onConsentFormClosed(consentStatus, false);
                }
                dialog.cancel();
            }
        });

        // The neutral button exists only if withPayOption was called before build. Without it the
        // dialog has two buttons.
        if (payOption) {
            builder.setNeutralButton(R.string.pay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pay leaves the stored status unchanged and reports it with the pay flag set
                    // to true.
                    if (soldaVexConsentFormListener != null) {
                        // The status is read only inside the null check, so with no listener pay
                        // just closes the dialog.
                        ConsentStatus consentStatus = consentInformationManager.getConsentStatus();
                        soldaVexConsentFormListener.onConsentFormClosed(consentStatus, true);
                    }
                    dialog.cancel();
                }
            });
        }

        // This local shadows the field. loadForm assigns the returned dialog to the field.
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton and findViewById are AlertDialog calls, so the styling runs only when
                // the shown dialog is one.
                if (dialog instanceof AlertDialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    // Accept is bold and the other buttons are normal weight. Each getButton is
                    // null-checked because the neutral button is absent without the pay option.
                    if (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    }
                    if (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                    if (alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL) != null) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                }
                // Runs on every show of the reused dialog, so onConsentFormOpened can fire more
                // than once per form.
                if (soldaVexConsentFormListener != null) {
                    soldaVexConsentFormListener.onConsentFormOpened();
                }
            }
        });
        // Back and outside touches cannot close the dialog, so every close goes through a button
        // that reports a status.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected void loadForm() {
        // A second load while loading reports an error. Once loaded, the existing dialog is reused
        // and only onConsentFormLoaded is sent again.
        if (loadState == LoadState.LOADING) {
            DataLog.log("DATASDK", "onConsentFormError: Cannot simultaneously load multiple consent forms.");
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.cannot_load_multiple_consent_forms));
            }
        } else if (loadState == LoadState.LOADED) { // if form already loaded, return it
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormLoaded();
            }
        } else {
            // createDialog runs synchronously on the calling thread. LOADING is therefore visible
            // only while it runs, and only a call made during that time reaches the error branch.
            loadState = LoadState.LOADING;
            // create dialog for future showing
            dialog = createDialog();
            loadState = LoadState.LOADED;
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormLoaded();
            }
        }
    }

    @Override
    protected void showForm() {
        // Showing before load reports an error to the listener instead of throwing.
        if (loadState != LoadState.LOADED) { // if 'loadState' IS NOT YET LOADED
            DataLog.log("DATASDK", "onConsentFormError: Consent form is not ready to be displayed.");
            if (soldaVexConsentFormListener != null) {
                soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.consent_form_is_not_ready_to_be_displayed));
            }
        } else { // if 'loadState' IS LOADED
            // if Dialog is ready for show
            if (dialog == null || dialog.isShowing()) {
                DataLog.log("DATASDK", "onConsentFormError: Consent form is not ready to be displayed.");
                if (soldaVexConsentFormListener != null) {
                    soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.consent_form_could_not_be_displayed));
                }
            } else {
                dialog.show();
                // isShowing is checked after show(), so a dialog that did not appear is reported
                // as an error.
                if (!dialog.isShowing()) {
                    DataLog.log("DATASDK", "onConsentFormError: Consent form is not ready to be displayed.");
                    if (soldaVexConsentFormListener != null) {
                        soldaVexConsentFormListener.onConsentFormError(context.getString(R.string.consent_form_could_not_be_displayed));
                    }
                }
            }
        }
    }
//endregion

    /**
     * Nested class for 'loadState' description
     */
    enum LoadState {
        /**
         * Initial state. showForm rejects it.
         */
        NOT_READY,
        /**
         * Set only while createDialog runs.
         */
        LOADING,
        /**
         * Terminal state. The dialog field is set.
         */
        LOADED
    }

    /**
     * Each with* call overwrites the earlier value, so the last repeat setter wins.
     */
    static class CustomConsentBuilder extends Builder {

        /**
         * False unless withPayOption is called.
         */
        private boolean payOption = false;

        /**
         * Private. Builders come from getBuilder.
         */
        private CustomConsentBuilder(Context context) {
            super(context);
        }

        @Override
        public Builder withListener(SoldaVexConsentFormListener soldaVexConsentFormListener) {
            // Stores the listener in the inherited field that the form's constructor takes through
            // super(builder).
            this.soldaVexConsentFormListener = soldaVexConsentFormListener;
            return this;
        }

        @Override
        public Builder withPayOption() {
            this.payOption = true;
            return this;
        }

        @Override
        public Builder withLaterRepeatingByDay(int daysCount) {
            // Accepts 1 to 364 days. Other values are ignored and the previous repeatTime is kept,
            // which is 0 if never set. For example, 2 days gives 172,800,000 ms.
            if (daysCount > 0 && daysCount < 365) {
                // The int count is multiplied by the long constant, so the product is computed in
                // long. For example, 364 days gives 31,449,600,000 ms without overflow.
                this.repeatTime = daysCount * DAY_MILLISECONDS;
            }
            return this;
        }

        @Override
        public Builder withLaterRepeatingByHours(int hoursAmount) {
            // Accepts 1 to 9999 hours. For example, 5 hours gives 18,000,000 ms.
            if (hoursAmount > 0 && hoursAmount < 10000) {
                // The long constant keeps the largest accepted value in range: 9999 hours gives
                // 35,996,400,000 ms.
                this.repeatTime = hoursAmount * HOUR_MILLISECONDS;
            }
            return this;
        }

        @Override
        public Builder withLaterRepeatingByMilliseconds(long milliseconds) {
            // Any positive value below Long.MAX_VALUE is stored as given.
            if (milliseconds > 0 && milliseconds < Long.MAX_VALUE) {
                // Unlike the day and hour setters, this value is stored without conversion.
                this.repeatTime = milliseconds;
            }
            return this;
        }

        public SoldaVexDataConsentForm build() {
            // The form constructor copies payOption and repeatTime from this builder, so later
            // changes to the builder do not affect a form that is already built.
            return new SoldaVexDataDialogConsentForm(this);
        }

    }

}
