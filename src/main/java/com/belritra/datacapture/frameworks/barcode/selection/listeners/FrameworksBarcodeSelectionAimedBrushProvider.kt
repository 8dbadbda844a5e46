/*
 * Supplies brushes for aimed barcodes by asking the framework side through an event and caching
 * its answers. brushForBarcode returns a cached brush for the barcode's selection identifier when
 * present, otherwise emits the barcode as JSON through the event. onFinishCallback parses the
 * framework's reply, caches it and submits it as the event's result.
 */
package com.belritra.datacapture.frameworks.barcode.selection.listeners

import com.belritra.datacapture.barcode.data.Barcode
import com.belritra.datacapture.barcode.selection.capture.BarcodeSelectionBrushProvider
import com.belritra.datacapture.core.ui.style.Brush
import com.belritra.datacapture.core.ui.style.BrushDeserializer
import com.belritra.datacapture.frameworks.barcode.extensions.selectionIdentifier
import com.belritra.datacapture.frameworks.core.events.Emitter
import com.belritra.datacapture.frameworks.core.events.EventForResult

class FrameworksBarcodeSelectionAimedBrushProvider(private val eventEmitter: Emitter) :
    BarcodeSelectionBrushProvider {

    // Brushes received from the framework side, keyed by barcode selection identifier.
    private val cachedBrushes = mutableMapOf<String, Brush>()
    private val brushForBarcode = EventForResult<Brush?>(BRUSH_FOR_AIMED_BARCODE_EVENT_NAME)

    override fun brushForBarcode(barcode: Barcode): Brush? {
        // Only non-null brushes are ever stored, so a hit here always returns a brush.
        if (cachedBrushes.containsKey(barcode.selectionIdentifier())) {
            return cachedBrushes[barcode.selectionIdentifier()]
        }
        val data = mutableMapOf<String, Any?>(FIELD_BARCODE to barcode.toJson())
        return brushForBarcode.emit(eventEmitter, data, null)
    }

    fun onFinishCallback(brushJson: String?, selectionIdentifier: String?) {
        val brush = brushJson?.let {
            BrushDeserializer.fromJson(it)
        }

        brush?.let {
            // A null identifier is stored under the empty-string key.
            cachedBrushes.put(selectionIdentifier ?: "", it)
        }

        // The reply is submitted even when no brush was parsed.
        brushForBarcode.submitResult(brush)
    }

    fun clearCache() {
        // After clearing, each barcode is asked for again through the event.
        cachedBrushes.clear()
    }

    companion object {
        private const val FIELD_BARCODE = "barcode"
        private const val BRUSH_FOR_AIMED_BARCODE_EVENT_NAME =
            "BarcodeSelectionAimedBrushProvider.brushForBarcode"
    }
}
