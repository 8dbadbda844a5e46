// Stand-in for the Bluetooth mesh library's MeshManagerApi, which no registry serves: it holds
// the network in memory and frames PDUs plainly (source address, destination address, access
// payload) without mesh encryption or the network and transport layers.
package no.nordicsemi.android.mesh

import android.content.Context
import java.util.UUID
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus

class MeshManagerApi(context: Context) {
    private var managerCallbacks: MeshManagerCallbacks? = null
    private var statusCallbacks: MeshStatusCallbacks? = null
    private var network: MeshNetwork? = null

    fun setMeshManagerCallbacks(callbacks: MeshManagerCallbacks) {
        managerCallbacks = callbacks
    }

    fun setMeshStatusCallbacks(callbacks: MeshStatusCallbacks) {
        statusCallbacks = callbacks
    }

    fun getMeshNetwork(): MeshNetwork? = network

    // Callers read it both ways, as Kotlin does on the Java library.
    @get:JvmName("meshNetworkProperty")
    val meshNetwork: MeshNetwork? get() = network

    /**
     * Without a network in memory this makes a new one and reports it as loaded; the library reads
     * the stored network from its database instead, so nothing here outlives this MeshManagerApi.
     */
    fun loadMeshNetwork() {
        managerCallbacks?.onNetworkLoaded(network ?: newNetwork())
    }

    fun resetMeshNetwork() {
        managerCallbacks?.onNetworkLoaded(newNetwork())
    }

    private fun newNetwork(): MeshNetwork =
        MeshNetwork(UUID.randomUUID().toString()) { managerCallbacks?.onNetworkUpdated(it) }.also { network = it }

    fun createMeshPdu(dst: Int, meshMessage: MeshMessage) {
        val src = network?.selectedProvisioner?.provisionerAddress ?: 0
        val header = byteArrayOf((src shr 8).toByte(), src.toByte(), (dst shr 8).toByte(), dst.toByte())
        managerCallbacks?.onMeshPduCreated(header + meshMessage.accessPayload)
    }

    fun handleNotifications(mtu: Int, pdu: ByteArray) {
        val src = ((pdu[0].toInt() and 0xFF) shl 8) or (pdu[1].toInt() and 0xFF)
        val accessPayload = pdu.copyOfRange(4, pdu.size)
        // A vendor opcode is three bytes, the first with its two top bits set.
        if (accessPayload.size >= 3 && accessPayload[0].toInt() and 0xC0 == 0xC0) {
            statusCallbacks?.onMeshMessageReceived(src, VendorModelMessageStatus(accessPayload))
        } else {
            statusCallbacks?.onUnknownPduReceived(src, accessPayload)
        }
    }

    fun handleWriteCallbacks(mtu: Int, pdu: ByteArray) {
        // Plain PDUs are never segmented, so no sent write is waited on.
    }
}
