/*
 * Exposes Wi-Fi or cellular connectivity as Compose state: produceState registers a
 * ConnectivityManager callback whose onAvailable and onLost set the value, and unregisters it on
 * dispose.
 */
package me.jaltelix.usenetworkstate

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.core.content.ContextCompat

@Composable
fun useNetworkState(
    context: Context,
    initialValue: NetworkState = NetworkState.Offline
): State<NetworkState> {
    // The state holds initialValue, Offline by default, until a callback fires.
    return produceState(initialValue = initialValue) {
        // Multiple transport types match a network on either transport.
        val networkRequestBuilder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                value = NetworkState.Online
                Log.e("netwatch", "online")
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                // Any lost network sets Offline, even if another matching one remains.
                value = NetworkState.Offline
                Log.e("netwatch", "offline")
            }
        }

        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        connectivityManager?.requestNetwork(networkRequestBuilder.build(), networkCallback)
        // Without a manager nothing registers, and the state keeps its initial value.
        awaitDispose { connectivityManager?.unregisterNetworkCallback(networkCallback) }
    }
}
