/*
 * Encodes and decodes a four-byte vendor mesh message holding a session id, a little-endian 16-bit
 * state id and a flag byte. The companion builds outgoing unacknowledged messages, and the
 * constructor reads the same fields back from messageContents in that order.
 */
package unnamed

import com.facebook.react.bridge.ReadableMap

import java.nio.ByteOrder

import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked
import no.nordicsemi.android.mesh.utils.MeshParserUtils

import uk.co.talvimex.reactnativeblemesh.BleMeshModule
import uk.co.talvimex.reactnativeblemesh.getU8
import uk.co.talvimex.reactnativeblemesh.getUShort
import uk.co.talvimex.reactnativeblemesh.VendorMessages.VendorMessage

class EdgeMeshStateMessage(src: Int, message: ByteArray) : VendorMessage(src, message) {

    val sessionId: Int
    val stateId: Int
    private val flags: Byte
    val paused: Boolean

    companion object {
        val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("C7B809"), 3)

        const val PROPAGATE_FLAG = 1 shl 7
        const val PAUSED_FLAG = 1 shl 1

        /**
         * Only the low 8 bits of sessionId and the low 16 bits of stateId are sent. For example,
         * session 5, state 0x1234, paused and propagate give the bytes 05 34 12 82, since 0x80 or
         * 0x02 is 0x82.
         */
        fun getVendorMessage(sessionId: Int, stateId: Int, paused: Boolean, appKey: ApplicationKey, propagate: Boolean = true): VendorModelMessageUnacked {
            val stateUShort = stateId.toUInt()
            var flags = if (propagate) PROPAGATE_FLAG else 0
            flags = if (paused) flags or PAUSED_FLAG else flags

            // stateId is written little endian
            return VendorModelMessageUnacked(
                appKey,
                0,
                BleMeshModule.PLAYER_DATA_COMPANY_ID,
                7,
                ubyteArrayOf(
                    sessionId.toUByte(),
                    (stateUShort shr 0 and 0xFFu).toUByte(),
                    (stateUShort shr 8 and 0xFFu).toUByte(),
                    flags.toUByte(),
                ).asByteArray()
            )
        }
    }

    init {
        sessionId = getU8(messageContents)
        // The buffer is switched to little endian before the state id is read, to match the
        // writer's byte order.
        stateId = messageContents.order(ByteOrder.LITTLE_ENDIAN).getUShort()
        flags = messageContents.get()
        // The propagate bit is read but not exposed.
        paused = (flags.toInt() and PAUSED_FLAG) != 0
    }

    /**
     * Calling this always throws.
     */
    override fun asEvent(): Pair<String, ReadableMap>
        = throw RuntimeException("should not attempt to make events from mesh state messages directly")
}
