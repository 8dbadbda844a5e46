package com.belritra.datacapture.frameworks.barcode.extensions

import com.belritra.datacapture.barcode.data.Barcode

/**
 * Identifies a barcode by its data and symbology.
 */
fun Barcode.selectionIdentifier(): String = (data ?: "") + symbology
