// Stand-in for the barcode SDK's Brush and its JSON reader (its maker's code).
package com.belritra.datacapture.core.ui.style

import org.json.JSONObject

data class Brush(val fillColor: String, val strokeColor: String, val strokeWidth: Double)

object BrushDeserializer {
    fun fromJson(json: String): Brush = JSONObject(json).let {
        Brush(it.getString("fillColor"), it.getString("strokeColor"), it.getDouble("strokeWidth"))
    }
}
