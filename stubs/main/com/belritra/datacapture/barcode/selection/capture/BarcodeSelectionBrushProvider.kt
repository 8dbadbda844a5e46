// Stand-in for the barcode SDK's brush provider interface (its maker's code).
package com.belritra.datacapture.barcode.selection.capture

import com.belritra.datacapture.barcode.data.Barcode
import com.belritra.datacapture.core.ui.style.Brush

interface BarcodeSelectionBrushProvider {
    fun brushForBarcode(barcode: Barcode): Brush?
}
