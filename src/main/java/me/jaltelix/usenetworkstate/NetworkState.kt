/*
 * Two singleton states, offline and online, reported by useNetworkState.
 */
package me.jaltelix.usenetworkstate

sealed class NetworkState {
    object Offline : NetworkState()
    object Online : NetworkState()
}
