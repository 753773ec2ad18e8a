/*
 * Exposes whether a Wi-Fi or cellular network is reachable as Compose State. produceState starts
 * from initialValue and registers a NetworkCallback that writes Online on onAvailable and Offline
 * on onLost. The callback is unregistered when the composition leaves. The context comes from
 * LocalContext, so the call must run inside a composition that provides it.
 */
package me.jaltelix.usenetworkstate

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun useNetworkState(initialValue: NetworkState = NetworkState.Offline): State<NetworkState> {
    val context = LocalContext.current
    // No keys are given, so the producer launches once per call site and does not restart when
    // context or initialValue change on recomposition.
    return produceState(initialValue) {
        // with yields addTransportType's result, which is the builder itself, so this holds the
        // Builder.
        val networkRequestBuilder = with(NetworkRequest.Builder()) {
            // Listed transport types match a network having any one of them, so Wi-Fi or cellular
            // counts.
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        // Pushes connectivity changes into the produced state
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                value = NetworkState.Online
            }

            override fun onLost(network: Network) {
                value = NetworkState.Offline
            }
        }
        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        // Without a ConnectivityManager nothing is requested and the state keeps initialValue.
        manager?.requestNetwork(networkRequestBuilder.build(), networkCallback)
        // awaitDispose suspends until the composition leaves, so the callback stays registered
        // exactly as long as the produced state is in use.
        awaitDispose { manager?.unregisterNetworkCallback(networkCallback) }
    }
}
