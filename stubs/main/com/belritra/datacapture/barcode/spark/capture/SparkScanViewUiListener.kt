// Stand-in for the barcode SDK's SparkScan view listener interface (its maker's code).
package com.belritra.datacapture.barcode.spark.capture

import com.belritra.datacapture.barcode.spark.ui.SparkScanView

interface SparkScanViewUiListener {
    fun onFastFindButtonTap(view: SparkScanView)
    fun onBarcodeCountButtonTap(view: SparkScanView)
}
