// Stand-in for the React Native host that loads this module: its JS bridge is native code that
// loads on no JVM. It plays the host's part: a context whose JS side records the events it is sent,
// promises that record how they settle, and modules made off the main thread as React Native does.
package standins

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.JavaScriptModule
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.talvimex.reactnativeblemesh.BleMeshModule
import uk.co.talvimex.reactnativeblemesh.BleMeshPackage

/**
 * No JS runtime runs here: every JS module interface asked for becomes a recorder of its call's
 * first two arguments, where React Native sends the call to JS.
 */
class ReactHostStandIn(context: Context) : ReactApplicationContext(context) {
    /** Each event JS received: its name and payload. */
    val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

    init {
        // The phone's Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** The JS side's RCTDeviceEventEmitter: records each event it is sent. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args -> events.add(args[0] as String to args[1]) } as T

    /** React Native makes its modules on a thread with no Looper. */
    fun createModule(): BleMeshModule {
        var module: Any? = null
        thread { module = BleMeshPackage().createNativeModules(this).single() }.join()
        return module as BleMeshModule
    }
}

/** A promise as JS awaits it: outcome is "resolved <value>" or "rejected <message>" once settled. */
class RecordingPromise {
    @Volatile
    var outcome: String? = null

    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        outcome = if (method.name == "resolve") "resolved ${args[0]}" else "rejected ${args.filterIsInstance<String>().last()}"
        null
    } as Promise
}

/**
 * Waits real time, as the BLE library's timers do, running what they post to the main looper.
 */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean): Boolean {
    repeat(seconds * 50) {
        if (condition()) return true
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
    return condition()
}
