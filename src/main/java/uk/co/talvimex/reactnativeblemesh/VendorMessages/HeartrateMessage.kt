/*
 * Decodes a heart-rate message whose payload starts with a 16-bit little-endian value and reports
 * it as a live-data event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import uk.co.talvimex.reactnativeblemesh.getUShort
import java.nio.ByteOrder

class HeartrateMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("CDB809"), 3)
  }

  /**
   * Little-endian is set before getUShort reads it, unsigned, as an Int.
   */
  val heartrate = messageContents.order(ByteOrder.LITTLE_ENDIAN).getUShort()

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    // Payload B4 00 is read low byte first and reports 180.
    eventData.putInt("heartrate", heartrate)
    return Pair("onLiveDataMessage", eventData)
  }
}
