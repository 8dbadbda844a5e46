// Stand-in for the Bluetooth mesh library's network model (not served by any registry): keys,
// provisioners and nodes in memory, each change reported through onUpdated.
package no.nordicsemi.android.mesh

import java.security.SecureRandom
import java.util.UUID
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.MeshParserUtils

/**
 * Holds a mesh network's keys, provisioners and nodes in memory, and construction adds one
 * provisioner at address 0x0001, its node, and selects it. Every method that edits the network
 * runs the edit through changed, which calls onUpdated and returns true. Key updates first require
 * exactly 32 hex digits and otherwise return false without calling onUpdated.
 */
class MeshNetwork(val meshUUID: String, private val onUpdated: (MeshNetwork) -> Unit) {
    private val netKeyList = mutableListOf(NetworkKey(0, randomKey()))
    private val appKeyList = mutableListOf(ApplicationKey(0, randomKey()))
    private val provisionerList = mutableListOf<Provisioner>()
    private val nodeList = mutableListOf<ProvisionedMeshNode>()
    internal var selectedProvisioner: Provisioner? = null
        private set

    val netKeys: List<NetworkKey> get() = netKeyList.toList()
    val appKeys: List<ApplicationKey> get() = appKeyList.toList()
    val provisioners: List<Provisioner> get() = provisionerList.toList()
    val nodes: List<ProvisionedMeshNode> get() = nodeList.toList()

    init {
        // A new network starts with the provisioner that created it and that provisioner's node.
        val provisioner = Provisioner(UUID.randomUUID().toString(), listOf(AllocatedUnicastRange(0x0001, 0x7FFF)), emptyList(), emptyList(), meshUUID)
        provisioner.assignProvisionerAddress(0x0001)
        provisionerList.add(provisioner)
        nodeList.add(ProvisionedMeshNode(provisioner, netKeyList, appKeyList))
        selectedProvisioner = provisioner
    }

    fun getNode(unicastAddress: Int): ProvisionedMeshNode? = nodeList.find { it.hasUnicastAddress(unicastAddress) }

    fun addNode(node: ProvisionedMeshNode) = changed { nodeList.add(node) }

    fun updateNodeName(node: ProvisionedMeshNode, name: String) = changed { node.nodeName = name }

    fun updateNetKey(networkKey: NetworkKey, newNetworkKey: String): Boolean =
        isKey(newNetworkKey) && changed { networkKey.key = MeshParserUtils.toByteArray(newNetworkKey) }

    fun createAppKey(): ApplicationKey = ApplicationKey((appKeyList.maxOfOrNull { it.keyIndex } ?: -1) + 1, randomKey())

    fun addAppKey(appKey: ApplicationKey) = changed { appKeyList.add(appKey) }

    fun removeAppKey(appKey: ApplicationKey) = changed { appKeyList.remove(appKey) }

    fun updateAppKey(appKey: ApplicationKey, newAppKey: String): Boolean =
        isKey(newAppKey) && changed { appKey.key = MeshParserUtils.toByteArray(newAppKey) }

    /** A provisioner with an address brings its own node into the network. */
    fun addProvisioner(provisioner: Provisioner) = changed {
        provisionerList.add(provisioner)
        if (provisioner.provisionerAddress != null) nodeList.add(ProvisionedMeshNode(provisioner, netKeyList, appKeyList))
    }

    fun removeProvisioner(provisioner: Provisioner) = changed {
        provisionerList.remove(provisioner)
        nodeList.removeAll { it.unicastAddress == provisioner.provisionerAddress }
        if (selectedProvisioner == provisioner) selectedProvisioner = null
    }

    fun selectProvisioner(provisioner: Provisioner) = changed { selectedProvisioner = provisioner }

    private fun changed(change: () -> Unit): Boolean {
        change()
        onUpdated(this)
        return true
    }

    private fun isKey(hex: String) = hex.matches(Regex("[0-9a-fA-F]{32}"))

    private fun randomKey() = ByteArray(16).also { SecureRandom().nextBytes(it) }
}
