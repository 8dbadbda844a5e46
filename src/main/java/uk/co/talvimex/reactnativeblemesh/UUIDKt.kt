/*
 * Converts UUIDs to and from 16 big-endian bytes and derives a mesh unicast address from a UUID.
 */
@file:JvmName("UUIDKt")

package uk.co.talvimex.reactnativeblemesh

import java.nio.ByteBuffer
import java.util.UUID

fun UUID.toBytes(): ByteArray {
  val bb = ByteBuffer.wrap(ByteArray(16))
  bb.putLong(mostSignificantBits)
  bb.putLong(leastSignificantBits)
  return bb.array()
}

fun UUIDFromBytes(bytes: ByteArray): UUID {
  val byteBuffer = ByteBuffer.wrap(bytes)
  // Reads the first 16 bytes; fewer throw BufferUnderflowException and extra bytes are ignored.
  val high = byteBuffer.long
  val low = byteBuffer.long
  return UUID(high, low)
}

fun UUID.toUnicastAddress(): Int {
  val unmaskedUUID = leastSignificantBits and 0xffffffffL // get the lowest 32 bits as an unsigned
  // The remainder plus one falls in 1..EDGE_UUID_UNICAST_MASK when that value is positive.
  val maskedUUID = unmaskedUUID % BleMeshModule.EDGE_UUID_UNICAST_MASK
  val unicast = maskedUUID.toInt()
  return unicast + 1 // skip address 0x0000
}
