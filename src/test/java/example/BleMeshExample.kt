package example

import com.belritra.datacapture.barcode.data.Barcode
import com.belritra.datacapture.barcode.spark.ui.SparkScanView
import com.belritra.datacapture.frameworks.barcode.selection.listeners.FrameworksBarcodeSelectionAimedBrushProvider
import com.belritra.datacapture.frameworks.barcode.spark.listeners.FrameworksSparkScanViewUiListener
import com.belritra.datacapture.reactnative.core.utils.ReactNativeEventEmitter
import com.facebook.react.bridge.Promise
import kotlin.concurrent.thread
import no.nordicsemi.android.mesh.utils.MeshParserUtils.toByteArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.ProxyNodeStandIn
import standins.ReactHostStandIn
import standins.RecordingPromise
import standins.waitUntil

/**
 * Does what a JS app does with the module and the barcode bridge, on the host and proxy-node
 * stand-ins, and prints each promise outcome and each event JS receives.
 * Run it with: mvn -B test -Dtest=BleMeshExample
 */
@RunWith(RobolectricTestRunner::class)
class BleMeshExample {
    private val host = ReactHostStandIn(RuntimeEnvironment.getApplication())
    private var shown = 0

    /**
     * Waits up to 35 seconds, longer than the 30-second bench acknowledgement wait, and prints
     * pending if nothing settled.
     */
    private fun js(call: String, method: (Promise) -> Unit) {
        val promise = RecordingPromise().also { method(it.promise) }
        waitUntil(35) { promise.outcome != null }
        println("$call -> ${promise.outcome ?: "pending"}")
        showEvents()
    }

    /**
     * expected is how many new events to wait for beyond those already shown; with 0 it prints
     * whatever has arrived.
     */
    private fun showEvents(expected: Int = 0) {
        waitUntil { host.events.size >= shown + expected }
        host.events.drop(shown).forEach { (name, data) -> println("  JS event $name $data") }
        shown = host.events.size
    }

    @Test
    fun run() {
        // The edges at 0x0102 and 0x0103 answer identify requests with the names given here.
        val proxy = ProxyNodeStandIn(mapOf(0x0102 to "LEFT", 0x0103 to "RGHT"))
        // The proxy must be advertising for connectProxy to find it.
        proxy.advertise()
        val module = host.createModule()
        showEvents()
        js("setupNetwork") { module.setupNetwork("pitch", "00112233445566778899AABBCCDDEEFF", "FFEEDDCCBBAA99887766554433221100", it) }
        js("registerMeshNode 0x0102") { module.registerMeshNode("506c6179-6572-4446-8174-610000000102", 0x0102, it) }
        js("registerMeshNode 0x0103") { module.registerMeshNode("506c6179-6572-4446-8174-610000000103", 0x0103, it) }
        js("connectProxy") { module.connectProxy(it) }
        js("isProxyConnected") { module.isProxyConnected(it) }
        js("startSession") { module.startSession(it) }
        js("setSessionPaused true") { module.setSessionPaused(true, it) }
        js("transmitMeshState") { module.transmitMeshState(it) }
        js("requestNodeIdentifyBroadcast") { module.requestNodeIdentifyBroadcast(it) }
        // Both edges answer the broadcast identify request, so two live-data events are awaited.
        showEvents(2)
        js("setNodeBenched 0x0102 true") { module.setNodeBenched(0x0102, true, it) }
        // 0x0999 was never registered, so this call is rejected.
        js("setNodeBenched 0x0999 true") { module.setNodeBenched(0x0999, true, it) }
        println("edges send distance 513, heart rate 150, benched")
        // The distance bytes 01 02 00 00 read little-endian give 0x201, which is 513. The heart
        // rate bytes 96 00 give 0x96, which is 150. The heartbeat flag 80 marks the edge as
        // benched.
        proxy.sendFromEdge(0x0102, toByteArray("C4B80901020000"))
        proxy.sendFromEdge(0x0103, toByteArray("CDB8099600"))
        proxy.sendFromEdge(0x0102, toByteArray("CCB80980"))
        // Waits for the three live-data events that these messages produce.
        showEvents(3)
        js("disconnectProxy") { module.disconnectProxy(it) }

        val emitter = ReactNativeEventEmitter(host)
        val listener = FrameworksSparkScanViewUiListener(emitter)
        // Only taps made while enabled reach JS, so the second tap prints nothing.
        listener.enable()
        println("fast find tap while enabled")
        listener.onFastFindButtonTap(SparkScanView())
        showEvents()
        listener.disable()
        println("barcode count tap while disabled")
        listener.onBarcodeCountButtonTap(SparkScanView())
        showEvents()

        val provider = FrameworksBarcodeSelectionAimedBrushProvider(emitter)
        // Stands in for JS. Once the brush request appears past the shown mark, it answers with a
        // brush for the same barcode identifier, which is the data followed by the symbology.
        val js = thread {
            while (host.events.size <= shown) Thread.sleep(10)
            provider.onFinishCallback("""{"fillColor":"#FF000080","strokeColor":"#FF0000FF","strokeWidth":2}""", "4006381333931ean13")
        }
        // Blocks until that answer arrives, then prints the brush.
        println("brushForBarcode -> ${provider.brushForBarcode(Barcode("4006381333931", "ean13"))}")
        js.join()
        showEvents()
    }
}
