/*
 * Decodes a status message whose first payload byte is a benched flag and reports it as a
 * live-data event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils

class HeartbeatMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("CCB809"), 3)
  }

  /**
   * Any nonzero byte means benched; the unsigned compare reads 0x80 as 128, not as -128.
   */
  val benched = messageContents.get().toUByte() > 0U

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    eventData.putBoolean("benched", benched)
    return Pair("onLiveDataMessage", eventData)
  }
}
