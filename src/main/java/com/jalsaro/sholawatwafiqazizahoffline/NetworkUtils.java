package com.jalsaro.sholawatwafiqazizahoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the system's ConnectivityManager reports it. The app's
 * context is handed in when the app starts.
 */
public class NetworkUtils {
    /**
     * Must be set by setContext before any query, or the queries throw NullPointerException.
     */
    private static Context context;

    static void setContext(Context appContext) {
        context = appContext;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network counts as both unavailable and not connected.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
