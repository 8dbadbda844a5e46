/*
 * Reads unsigned values from a ByteBuffer, and each read moves its position on by one or two
 * bytes.
 */
package uk.co.talvimex.reactnativeblemesh

import java.nio.ByteBuffer

/**
 * Unsigned reads: 0xFF gives 255 and 0xFFFF gives 65535.
 */
fun getU8(buffer: ByteBuffer): Int = buffer.get().toInt() and 0xFF

fun ByteBuffer.getUShort(): Int = short.toInt() and 0xFFFF
