/*
 * Sends a vendor message telling one node whether it is benched, then waits for that node's
 * acknowledgement. run records the target address. onMeshMessageReceived drops every message
 * except an ack from that address whose acknowledged opcode matches the set-benched message.
 */
package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.bridge.Promise
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import uk.co.talvimex.reactnativeblemesh.VendorMessages.EdgeMeshAckMessage
import uk.co.talvimex.reactnativeblemesh.VendorMessages.SetBenchedMessage

open class MeshTaskSetBenched(
    val meshManagerApi: MeshManagerApi,
    promise: Promise,
    val node: ProvisionedMeshNode,
    val benched: Boolean,
    onComplete: () -> Unit): BaseBleMeshTask(promise, onComplete) {
    /**
     * This stays null until run, so any ack that arrives earlier is ignored.
     */
    private var targetAddress: Int? = null

    override fun run() {
        // Send benched message to the node
        val meshNetwork = meshManagerApi.meshNetwork!!
        // This uses the network's first application key, and the call throws if the network has
        // none.
        val key = meshNetwork.appKeys[0]
        val vendorMessage = SetBenchedMessage.getVendorMessage(benched, key)
        targetAddress = node.unicastAddress
        meshManagerApi.createMeshPdu(node.unicastAddress, vendorMessage)
    }
    override fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage) {
        if (meshMessage !is VendorModelMessageStatus) return
        // Vendor opcodes are three bytes long, so three bytes are read.
        val opCode = MeshParserUtils.getOpCode(meshMessage.accessPayload, 3)
        if (opCode != EdgeMeshAckMessage.OP_CODE) return
        val payload = meshMessage.accessPayload ?: return
        if (targetAddress == null) return
        if (targetAddress != src) return
        val ackMessage = EdgeMeshAckMessage(src, payload)
        // The ack's opcode field is compared with the set-benched opcode with its low 16 bits
        // shifted off. An ack that does not match leaves the task waiting.
        if (ackMessage.ackOpCode == SetBenchedMessage.OP_CODE shr 16) {
            success()
        }
    }
}
