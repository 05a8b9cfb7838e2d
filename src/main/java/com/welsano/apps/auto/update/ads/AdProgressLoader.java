package com.welsano.apps.auto.update.ads;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "Ad Showing..." progress dialog that each platform's loader puts up while an interstitial is
 * about to show.
 */
public class AdProgressLoader {
    private ProgressDialog progressDialog;

    public AdProgressLoader(Context context) {
        initProgressDialog(context);
    }

    private void initProgressDialog(Context context) {
        // The dialog is tied to the context given here, so it cannot outlive that screen.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Ad Showing...");
        // Non-cancelable, so the dialog stays up until dismissProgress is called.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissProgress() {
        // Null and showing checks make repeated dismiss calls harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        // Shows only when not already up, so repeated calls don't stack dialogs.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
