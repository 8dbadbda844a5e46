/*
 * Tests the barcode bridge against a recording React host. The emitter must pass payloads as JSON.
 * Spark scan taps must reach JS only while the listener is enabled. The aimed-brush provider must
 * ask JS through an event, wait for the answer and cache only non-null brushes. The host's events
 * list is the shared record that every check reads.
 */
package com.belritra.datacapture.frameworks

import com.belritra.datacapture.barcode.data.Barcode
import com.belritra.datacapture.barcode.spark.ui.SparkScanView
import com.belritra.datacapture.core.ui.style.Brush
import com.belritra.datacapture.frameworks.barcode.selection.listeners.FrameworksBarcodeSelectionAimedBrushProvider
import com.belritra.datacapture.frameworks.barcode.spark.listeners.FrameworksSparkScanViewUiListener
import com.belritra.datacapture.reactnative.core.utils.ReactNativeEventEmitter
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.ReactHostStandIn

@RunWith(RobolectricTestRunner::class)
class BarcodeBridgeTest {
    private val host = ReactHostStandIn(RuntimeEnvironment.getApplication())
    private val emitter = ReactNativeEventEmitter(host)
    /**
     * Name of the event the provider sends for each brush request.
     */
    private val brushEvent = "BarcodeSelectionAimedBrushProvider.brushForBarcode"

    @Test
    fun emitterHandsJsThePayloadAsJson() {
        emitter.emit("event", mapOf("count" to 2))
        // The map arrives as its JSON text.
        assertEquals(listOf("event" to """{"count":2}"""), host.events)
    }

    @Test
    fun sparkScanTapsAreSentWhileEnabled() {
        val listener = FrameworksSparkScanViewUiListener(emitter)
        val view = SparkScanView()
        // This tap comes before enable, so it must leave no event.
        listener.onFastFindButtonTap(view)
        listener.enable()
        listener.onFastFindButtonTap(view)
        listener.onBarcodeCountButtonTap(view)
        listener.disable()
        // This tap comes after disable and must also be dropped, which leaves two events.
        listener.onBarcodeCountButtonTap(view)
        assertEquals(
            listOf("SparkScanViewUiListener.fastFindButtonTapped" to "{}", "SparkScanViewUiListener.barcodeCountButtonTapped" to "{}"),
            host.events
        )
    }

    @Test
    fun aimedBrushComesFromJsAndIsCached() {
        val provider = FrameworksBarcodeSelectionAimedBrushProvider(emitter)
        val barcode = Barcode("4006381333931", "ean13")
        val brushJson = """{"fillColor":"#FF000080","strokeColor":"#FF0000FF","strokeWidth":2}"""
        // JS answers each request from another thread; null for the barcode "none"
        val answering = thread {
            // Counts the requests handled so far. Each new event gets one answer, four in all, and
            // then the thread ends, so a fifth request goes unanswered.
            var answered = 0
            while (answered < 4) {
                if (host.events.size > answered) {
                    val asked = host.events[answered++].second.toString()
                    // Every answer carries the first barcode's identifier, which is its data
                    // followed by its symbology.
                    provider.onFinishCallback(if ("none" in asked) null else brushJson, "4006381333931ean13")
                }
                Thread.sleep(10)
            }
        }
        val brush = Brush("#FF000080", "#FF0000FF", 2.0)
        assertEquals(brush, provider.brushForBarcode(barcode))
        // The barcode goes inside the payload as a JSON string of its own.
        assertEquals(listOf(brushEvent to """{"barcode":"{\"data\":\"4006381333931\",\"symbology\":\"ean13\"}"}"""), host.events)
        assertEquals(brush, provider.brushForBarcode(barcode))
        // The second lookup is served from the cache, so no new request is sent.
        assertEquals(1, host.events.size)

        // a null answer is not cached
        assertNull(provider.brushForBarcode(Barcode("none", "qr")))
        assertNull(provider.brushForBarcode(Barcode("none", "qr")))
        // Each null lookup asked JS again, which gives events two and three.
        assertEquals(3, host.events.size)
        provider.clearCache()
        // Clearing the cache forces a fourth request, the last one the thread answers.
        assertEquals(brush, provider.brushForBarcode(barcode))
        // Joining first makes sure the answering thread has stopped before the unanswered request.
        answering.join()
        // with no answer in time it gives none
        assertNull(provider.brushForBarcode(Barcode("late", "qr")))
        assertEquals(5, host.events.size)
    }
}
