package com.quabeza.sheduler.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Small helpers the screens share: toasts, the network check and one progress dialog at a time.
 */
public class GlobalMethods {
    private final Context context;
    private ProgressDialog progressDialog;

    public GlobalMethods(Context context) {
        this.context = context;
    }

    public void makeToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows a spinner with the text; it closes by itself after ms milliseconds at the latest.
     */
    public void progresBarStart(String text, int ms, boolean cancelable, Activity activity) {
        progressBarStop();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(this::progressBarStop, ms);
    }

    public void progressBarStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
