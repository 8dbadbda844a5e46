package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.bridge.Promise
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshNetwork
import org.robolectric.RuntimeEnvironment
import standins.ProxyNodeStandIn
import standins.ReactHostStandIn
import standins.RecordingPromise
import standins.waitUntil

/**
 * Two distinct 16-byte keys in hex; tests reuse them so that repeated setups keep the same
 * network.
 */
const val NET_KEY = "00112233445566778899AABBCCDDEEFF"
const val APP_KEY = "FFEEDDCCBBAA99887766554433221100"

/** The module as the host makes it, with a proxy node whose edges are those given. */
class ModuleFixture(edges: Map<Int, String> = emptyMap()) {
    val host = ReactHostStandIn(RuntimeEnvironment.getApplication())
    val proxy = ProxyNodeStandIn(edges)
    val module: BleMeshModule = host.createModule()

    /**
     * Read by reflection from the module's private meshManagerApi field on each access, so a
     * replaced network shows up.
     */
    val network: MeshNetwork
        get() = (BleMeshModule::class.java.getDeclaredField("meshManagerApi").apply { isAccessible = true }
            .get(module) as MeshManagerApi).meshNetwork!!

    /** Calls a module method as JS does and waits for its promise; null while it stays pending. */
    fun call(seconds: Int = 5, method: (Promise) -> Unit): String? = start(method).let { waitUntil(seconds) { it.outcome != null }; it.outcome }

    /**
     * Returns at once, and outcome is set only if the call settled before returning.
     */
    fun start(method: (Promise) -> Unit) = RecordingPromise().also { method(it.promise) }

    fun connected(): ModuleFixture {
        // The proxy must be advertising for the module's scan to find it.
        proxy.advertise()
        // Throws unless the connect resolved, which stops the test before it starts.
        check(call { module.connectProxy(it) } == "resolved null")
        return this
    }

    /** The access payloads that reached the proxy for dst, as hex. */
    fun sentTo(dst: Int): List<String> = proxy.received.filter { (it[2].toInt() and 0xFF) shl 8 or (it[3].toInt() and 0xFF) == dst }
        .map { pdu -> pdu.drop(4).joinToString("") { "%02X".format(it) } }

    /** The payloads of the JS events of that name. */
    fun events(name: String): List<Map<String, Any?>> = host.events.filter { it.first == name }.map { (_, data) ->
        (data as com.facebook.react.bridge.ReadableMap).toHashMap()
    }

    /**
     * Every live-data message arrives under this one event name.
     */
    fun liveData() = events("onLiveDataMessage")
}
