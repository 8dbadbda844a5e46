// Stand-in for the Bluetooth mesh library's provisioned node (not served by any registry): a node
// of one element at its provisioner's address.
package no.nordicsemi.android.mesh.transport

import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.NodeKey
import no.nordicsemi.android.mesh.Provisioner

class ProvisionedMeshNode(provisioner: Provisioner, netKeys: List<NetworkKey>, appKeys: List<ApplicationKey>) {
    val unicastAddress: Int = provisioner.provisionerAddress!!
    var nodeName: String = provisioner.provisionerUuid
    var sequenceNumber = 0
    val addedAppKeys = mutableListOf<NodeKey>()

    fun hasUnicastAddress(address: Int) = address == unicastAddress
}
