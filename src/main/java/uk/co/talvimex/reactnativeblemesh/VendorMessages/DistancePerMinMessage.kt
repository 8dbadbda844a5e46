/*
 * Decodes a vendor message carrying distance per minute as a 16-bit little-endian short and
 * reports it as a live-data event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import java.nio.ByteOrder

class DistancePerMinMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C6B809"), 3)
  }

  val distancePerMin = messageContents.order(ByteOrder.LITTLE_ENDIAN).short

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    // The short is signed, so toInt sign-extends it: payload FF FF reports -1, and 34 12 reports
    // 4660.
    eventData.putInt("distancePerMin", distancePerMin.toInt())
    return Pair("onLiveDataMessage", eventData)
  }
}
