/*
 * Decodes an identity reply holding a 32-bit short identifier and a four-byte name. It builds a
 * full UUID string from a fixed prefix and the identifier, and reports the name as a live-data
 * event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import java.nio.ByteOrder

class IDResponseMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    const val UUID_PREFIX = "506c6179-6572-4446-8174-6100"
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C3B809"), 3)
  }

  /**
   * Read first, little-endian; declaration order sets read order, so the name starts four bytes
   * later.
   */
  val shortUUID = messageContents.order(ByteOrder.LITTLE_ENDIAN).int
  val name: String
  val uuid: String

  init {
    val nameBytes = ByteArray(4)
    for (index in 0..3) {
      nameBytes[index] = messageContents.get()
    }
    // Kotlin's String(bytes) decodes UTF-8 and keeps any zero padding bytes as characters.
    name = String(nameBytes)
    // %08x pads to eight hex digits, so 0x1A2B becomes 00001a2b, and -1 gives ffffffff.
    val shortUuidHex = String.format("%08x", shortUUID)
    uuid = "$UUID_PREFIX$shortUuidHex"
  }

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    eventData.putString("name", name)

    return Pair("onLiveDataMessage", eventData)
  }
}
