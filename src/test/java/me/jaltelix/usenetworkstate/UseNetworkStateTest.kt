/*
 * Runs useNetworkState in a bare Composition under Robolectric and drives the shadow
 * ConnectivityManager's registered callback by hand to check the produced state. compose builds a
 * Composition with a no-op applier and an unconfined Recomposer, so setContent runs the producer
 * synchronously and registers the callback before compose returns. assertFollowsNetwork then
 * checks the sequence Offline, Online, Offline. It also checks that disposing the composition
 * unregisters the callback.
 */
package me.jaltelix.usenetworkstate

import android.content.ContextWrapper
import android.net.ConnectivityManager
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UseNetworkStateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists the callbacks registered at that moment rather than a snapshot
     * taken at construction.
     */
    private val callbacks get() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
    private lateinit var state: State<NetworkState>

    private fun compose(content: @Composable () -> Unit): Composition {
        var failure: Throwable? = null
        val applier = object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) {}
            override fun insertBottomUp(index: Int, instance: Unit) {}
            override fun remove(index: Int, count: Int) {}
            override fun move(from: Int, to: Int, count: Int) {}
            override fun onClear() {}
        }
        // Exceptions thrown inside the recomposer's coroutines are captured here and rethrown
        // after setContent, so they fail the test instead of being swallowed.
        val recomposer = Recomposer(Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failure = e })
        val composition = Composition(applier, recomposer).apply { setContent(content) }
        failure?.let { throw it }
        return composition
    }

    private fun assertFollowsNetwork(composition: Composition) {
        // single() fails if the hook registered no callback or more than one.
        val callback = callbacks.single()
        assertSame(NetworkState.Offline, state.value)
        callback.onAvailable(ShadowNetwork.newInstance(1))
        assertSame(NetworkState.Online, state.value)
        callback.onLost(ShadowNetwork.newInstance(1))
        assertSame(NetworkState.Offline, state.value)
        composition.dispose()
        assertTrue(callbacks.isEmpty())
    }

    @Test
    fun contextCall() {
        assertFollowsNetwork(compose { state = useNetworkState(context) })
        // Expects exactly two messages under the netwatch tag, one per callback event, in the
        // order they were delivered.
        assertEquals(listOf("online", "offline"), ShadowLog.getLogsForTag("netwatch").map { it.msg })
    }

    @Test
    fun localContextCall() {
        assertFollowsNetwork(compose { CompositionLocalProvider(LocalContext provides context) { state = useNetworkState() } })
    }

    @Test
    fun withoutConnectivityManagerKeepsInitialValue() {
        // Every service lookup on this context returns null, so no callback should be registered
        // and the passed initial Online must remain unchanged.
        val noServices = object : ContextWrapper(context) { override fun getSystemService(name: String) = null }
        compose { state = useNetworkState(noServices, NetworkState.Online) }
        assertSame(NetworkState.Online, state.value)
        assertTrue(callbacks.isEmpty())
    }
}
