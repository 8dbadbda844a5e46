/*
 * Decodes a high-intensity running distance, a 32-bit little-endian signed integer, and reports it
 * under highIntRunningDistance.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import java.nio.ByteOrder

class HighIntRunningMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C5B809"), 3)
  }

  /**
   * Reads the four bytes after the op code; E8 03 00 00 gives 1000.
   */
  val distance = messageContents.order(ByteOrder.LITTLE_ENDIAN).int

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    eventData.putInt("highIntRunningDistance", distance)
    return Pair("onLiveDataMessage", eventData)
  }
}
