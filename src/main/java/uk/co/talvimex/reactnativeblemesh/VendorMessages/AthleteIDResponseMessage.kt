/*
 * Decodes a vendor reply that carries a 16-byte athlete UUID and turns it into a live-data event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import uk.co.talvimex.reactnativeblemesh.UUIDFromBytes
import java.util.UUID

class AthleteIDResponseMessage(srcAddr: Int, message: ByteArray) : VendorMessage(srcAddr, message) {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C9B809"), 3)
  }

  val athleteID: UUID

  init {
    val bytes = ByteArray(16)
    // Copies the 16 bytes after the op code, most significant first, as UUID.toBytes writes them;
    // a shorter payload throws BufferUnderflowException.
    for (index in 0..15) {
      bytes[index] = messageContents.get()
    }
    athleteID = UUIDFromBytes(bytes)
  }

  override fun asEvent(): Pair<String, ReadableMap> {
    val eventData = Arguments.createMap()
    eventData.putInt("srcAddr", srcAddr)
    eventData.putString("athleteId", athleteID.toString())

    return Pair("onLiveDataMessage", eventData)
  }
}
