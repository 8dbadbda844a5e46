/*
 * Decodes an acknowledgement whose first payload byte names the op code being acknowledged; it
 * never becomes an event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils

class EdgeMeshAckMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("CAB809"), 3)
  }

  /**
   * toUByte keeps the value in 0..255, so byte 0xCB gives 203, not -53.
   */
  val ackOpCode = messageContents.get().toUByte().toInt()

  override fun asEvent(): Pair<String, ReadableMap> {
    throw RuntimeException("should not attempt to make events from ack messages")
  }
}
