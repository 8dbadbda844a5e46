/*
 * Forwards the fast-find and barcode-count button taps from a SparkScanView to the shared Emitter
 * as named events with empty payloads. Taps are passed on only between enable() and disable(), and
 * are dropped before the first enable().
 */
package com.belritra.datacapture.frameworks.barcode.spark.listeners

import com.belritra.datacapture.barcode.spark.capture.SparkScanViewUiListener
import com.belritra.datacapture.barcode.spark.ui.SparkScanView
import com.belritra.datacapture.frameworks.core.events.Emitter
import com.belritra.datacapture.frameworks.core.events.Event
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

class FrameworksSparkScanViewUiListener(
    private val eventEmitter: Emitter
) : SparkScanViewUiListener {

    /**
     * Starts false, so taps are ignored until enable() is called. AtomicBoolean makes changes from
     * other threads visible to the UI callbacks.
     */
    private var isEnabled = AtomicBoolean(false)

    /**
     * Both events are built once and reused for every tap.
     */
    private val onFastFindButtonTapEvent = Event(EVENT_FAST_FIND_BUTTON_TAP)
    private val onBarcodeCountButtonTapEvent = Event(EVENT_BARCODE_COUNT_BUTTON_TAP)

    fun enable() {
        isEnabled.set(true)
    }

    fun disable() {
        isEnabled.set(false)
    }

    override fun onFastFindButtonTap(view: SparkScanView) {
        if (!isEnabled.get()) {
            return
        }
        // The payload is an empty map, so only the event name tells which button was tapped.
        onFastFindButtonTapEvent.emit(eventEmitter, LinkedHashMap())
    }

    override fun onBarcodeCountButtonTap(view: SparkScanView) {
        if (!isEnabled.get()) {
            return
        }
        onBarcodeCountButtonTapEvent.emit(eventEmitter, LinkedHashMap())
    }

    companion object {
        /**
         * Each button maps to exactly one of these two event names.
         */
        private const val EVENT_FAST_FIND_BUTTON_TAP =
            "SparkScanViewUiListener.fastFindButtonTapped"
        private const val EVENT_BARCODE_COUNT_BUTTON_TAP =
            "SparkScanViewUiListener.barcodeCountButtonTapped"
    }
}
