package uk.co.talvimex.reactnativeblemesh

import no.nordicsemi.android.mesh.MeshManagerApi
import unnamed.EdgeMeshStateMessage

/**
 * The phone's session state (session id, state id, paused), broadcast to every node.
 */
class LiveDataState(private val meshManagerApi: MeshManagerApi) {
    /**
     * sessionId stays within 0..255 and stateId within 0..65535, and both wrap around when
     * incremented.
     */
    private var sessionId = 0
    private var stateId = 0
    private var paused = false

    /**
     * Only zeroes the fields; unlike the other changes, it broadcasts nothing.
     */
    fun reset() {
        sessionId = 0
        stateId = 0
        paused = false
    }

    fun startSession() {
        // A new session wraps from 255 to 0 and starts its state count again.
        sessionId = (sessionId + 1) and 0xFF
        stateId = 0
        paused = false
        transmitState()
    }

    fun setSessionPaused(paused: Boolean) {
        this.paused = paused
        // Each pause or resume counts as a new state, so 65535 wraps to 0.
        stateId = (stateId + 1) and 0xFFFF
        transmitState()
    }

    fun transmitState() {
        // Needs a set-up network with at least one app key, because the !! and the index throw
        // otherwise. 0xFFFF is the mesh all-nodes address.
        val appKey = meshManagerApi.meshNetwork!!.appKeys[0]
        meshManagerApi.createMeshPdu(0xFFFF, EdgeMeshStateMessage.getVendorMessage(sessionId, stateId, paused, appKey))
    }

    /**
     * An edge that reports another state than the phone's is sent the phone's state again.
     */
    fun handleEdgeState(message: EdgeMeshStateMessage) {
        if (message.sessionId != sessionId || message.stateId != stateId || message.paused != paused) {
            transmitState()
        }
    }
}
