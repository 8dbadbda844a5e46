/*
 * Sorts each access payload from an edge node by its vendor opcode. Live data becomes one named JS
 * event through the emit function. Edge state reports go to the shared LiveDataState, which may
 * broadcast the phone's state again. The owner calls handleAccessPayload with the source address
 * and the payload, and drives the session through sessionState.
 */
package uk.co.talvimex.reactnativeblemesh

import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import unnamed.EdgeMeshStateMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.AthleteIDResponseMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.DistanceMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.DistancePerMinMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.HeartbeatMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.HeartrateMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.HighIntRunningMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.IDResponseMessage

/**
 * Turns vendor messages from the edges into JS events, and hands edge state messages to the
 * session state.
 */
class LiveDataSession(meshManagerApi: MeshManagerApi, private val emit: (String, Any) -> Unit) {
    /**
     * Public so the owner can start, pause and reset the session on the same state that edge
     * reports are checked against.
     */
    val sessionState = LiveDataState(meshManagerApi)

    fun handleAccessPayload(src: Int, payload: ByteArray) {
        // Reads the first three bytes as the vendor opcode, and each message class parses the rest
        // together with the source address.
        val message = when (MeshParserUtils.getOpCode(payload, 3)) {
            IDResponseMessage.OP_CODE -> IDResponseMessage(src, payload)
            AthleteIDResponseMessage.OP_CODE -> AthleteIDResponseMessage(src, payload)
            DistanceMessage.OP_CODE -> DistanceMessage(src, payload)
            DistancePerMinMessage.OP_CODE -> DistancePerMinMessage(src, payload)
            HighIntRunningMessage.OP_CODE -> HighIntRunningMessage(src, payload)
            HeartbeatMessage.OP_CODE -> HeartbeatMessage(src, payload)
            HeartrateMessage.OP_CODE -> HeartrateMessage(src, payload)
            // Edge state produces no JS event, because the return leaves before emit is reached.
            EdgeMeshStateMessage.OP_CODE -> return sessionState.handleEdgeState(EdgeMeshStateMessage(src, payload))
            // Acks are for the task that waits on them; other opcodes are not live data.
            else -> return
        }
        // Each message supplies its own event name and payload, so a new message type needs only a
        // case above.
        val (name, event) = message.asEvent()
        emit(name, event)
    }
}
