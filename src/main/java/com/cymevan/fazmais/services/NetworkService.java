package com.cymevan.fazmais.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a network to reach the server with.
 */
public class NetworkService {

    private Context context;

    public NetworkService(Context context) {
        this.context = context;
    }

    /**
     * True only when there is an active network and it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
