// Stand-in for the barcode SDK's SparkScan view (its maker's code): the listener only receives it.
package com.belritra.datacapture.barcode.spark.ui

class SparkScanView
