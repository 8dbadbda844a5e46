// Stand-in for the Bluetooth mesh library's manager callbacks (not served by any registry).
package no.nordicsemi.android.mesh

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode

interface MeshManagerCallbacks {
    fun onNetworkLoaded(meshNetwork: MeshNetwork?)
    fun onNetworkUpdated(meshNetwork: MeshNetwork?)
    fun onNetworkLoadFailed(error: String?)
    fun onNetworkImported(meshNetwork: MeshNetwork?)
    fun onNetworkImportFailed(error: String?)
    fun sendProvisioningPdu(meshNode: UnprovisionedMeshNode?, pdu: ByteArray?)
    fun onMeshPduCreated(pdu: ByteArray?)
    fun getMtu(): Int
}
