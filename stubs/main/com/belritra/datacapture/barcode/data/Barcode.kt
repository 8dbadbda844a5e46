// Stand-in for the barcode SDK's Barcode (its maker's code): a decoded barcode's data and symbology.
package com.belritra.datacapture.barcode.data

import org.json.JSONObject

class Barcode(val data: String?, val symbology: String) {
    fun toJson(): String = JSONObject().put("data", data).put("symbology", symbology).toString()
}
