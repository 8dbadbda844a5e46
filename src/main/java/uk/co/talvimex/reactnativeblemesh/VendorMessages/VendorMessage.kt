/*
 * Base for incoming vendor messages: subclasses read their fields from messageContents in
 * declaration order and map them to a named event.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import com.facebook.react.bridge.ReadableMap
import java.nio.ByteBuffer

abstract class VendorMessage(val srcAddr: Int, message: ByteArray) {
  /**
   * Position starts at index 3 and each read advances it; a message shorter than three bytes
   * throws on construction.
   */
  val messageContents = ByteBuffer.wrap(message, 3, message.size - 3) // skip the op code

  abstract fun asEvent(): Pair<String, ReadableMap>
}
