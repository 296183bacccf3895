/*
 * Static helpers shared by the screens: a process-wide count of stickers shown with its threshold,
 * short and long toasts, an active-network check and a share chooser for an image URI. The
 * counters are plain static fields, so they last as long as the process and tests reset them by
 * assignment.
 */
package com.sylano.stickers.hollywoodhero.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

public class utils {

    // Stickers shown so far; the screens reattach the ad listener on the first and past
    // nextAdCount.
    public static int selectSticker = 0;
    public static int nextAdCount = 10;

    public static void CountSticker(Context context) {
        // The tests see 1 here after the first grid tap.
        selectSticker++;
    }

    public static void SuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void ErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void shareImage(Context context, Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // The type is image/jpeg whatever the URI holds, and the chooser lets the user pick the
        // app that receives it.
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Image"));
    }
}
