/*
 * Decodes a vendor message holding a distance as a 32-bit little-endian signed integer and reports
 * it as a live-data event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import java.nio.ByteOrder

class DistanceMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C4B809"), 3)
  }

  /**
   * Payload bytes 10 00 00 00 give 16; fewer than four bytes throw BufferUnderflowException.
   */
  val distance = messageContents.order(ByteOrder.LITTLE_ENDIAN).int

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    eventData.putInt("distance", distance)
    return Pair("onLiveDataMessage", eventData)
  }
}
