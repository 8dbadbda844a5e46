// Stand-in for the Bluetooth mesh library's status callbacks (not served by any registry).
package no.nordicsemi.android.mesh

import no.nordicsemi.android.mesh.transport.ControlMessage
import no.nordicsemi.android.mesh.transport.MeshMessage

/**
 * Receives message-layer events: failed transactions, received or processed PDUs, block
 * acknowledgements and decryption failures.
 */
interface MeshStatusCallbacks {
    fun onTransactionFailed(dst: Int, hasIncompleteTimerExpired: Boolean)
    fun onUnknownPduReceived(src: Int, accessPayload: ByteArray?)
    fun onBlockAcknowledgementProcessed(dst: Int, message: ControlMessage)
    fun onBlockAcknowledgementReceived(src: Int, message: ControlMessage)
    fun onMeshMessageProcessed(dst: Int, meshMessage: MeshMessage)
    fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage)
    fun onMessageDecryptionFailed(meshLayer: String?, errorMessage: String?)
}
