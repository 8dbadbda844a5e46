// Stand-in for the Bluetooth mesh library's parser helpers (not served by any registry).
package no.nordicsemi.android.mesh.utils

object MeshParserUtils {
    /** Two hex digits a byte; a pair that is not hex gives 0. */
    fun toByteArray(hexString: String): ByteArray =
        ByteArray(hexString.length / 2) { (hexString.substring(2 * it, 2 * it + 2).toIntOrNull(16) ?: 0).toByte() }

    /** The first opCodeCount bytes, big-endian. */
    fun getOpCode(accessPayload: ByteArray, opCodeCount: Int): Int =
        (0 until opCodeCount).fold(0) { opCode, index -> (opCode shl 8) or (accessPayload[index].toInt() and 0xFF) }
}
