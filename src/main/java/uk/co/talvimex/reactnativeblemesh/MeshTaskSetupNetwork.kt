/*
 * Makes the stored mesh network match the supplied network and application keys. run loads the
 * network. onNetworkLoaded accepts it if the first keys match and a node is named THIS PHONE.
 * Otherwise it resets the network once, and on the next load callback it rewrites the keys and the
 * provisioner from scratch. doneReset stops the reset from repeating.
 */
package uk.co.talvimex.reactnativeblemesh

import android.util.Log
import com.facebook.react.bridge.Promise
import java.util.Arrays
import java.util.UUID
import no.nordicsemi.android.mesh.AllocatedUnicastRange
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.Provisioner
import no.nordicsemi.android.mesh.utils.MeshParserUtils

class MeshTaskSetupNetwork(val meshManagerApi: MeshManagerApi, val networkKey: String, val applicationKey: String, promise: Promise, onComplete: () -> Unit): BaseBleMeshTask(promise, onComplete) {
    override val TAG = "MeshTaskSetupNetwork"
    /**
     * This is set before the reset call, so a second load that still does not match goes to
     * configureNetwork instead of resetting again.
     */
    private var doneReset = false

    override fun run() {
        Log.v(TAG, "About to load network")
        meshManagerApi.loadMeshNetwork()
    }

    override fun onNetworkLoaded(meshNetwork: MeshNetwork?) {
        Log.v(TAG, "network loaded callback triggered")
        // firstOrNull keeps an empty key list from throwing, and a missing key counts as a
        // mismatch.
        val netKey = meshNetwork!!.netKeys.firstOrNull()
        val netKeyBytes = MeshParserUtils.toByteArray(networkKey)
        val appKey = meshNetwork.appKeys.firstOrNull()
        val appKeyBytes = MeshParserUtils.toByteArray(applicationKey)
        val nodeNames = meshNetwork.nodes.map({ node -> node.nodeName })
        // configureProvisioner writes this name, so finding it shows this code set up the network
        // before.
        val nodeExists = nodeNames.contains("THIS PHONE")
        val netKeyMatches = netKey?.key?.let { Arrays.equals(it, netKeyBytes) } ?: false
        if (netKeyMatches) {
            val appKeyMatches = appKey?.key?.let { Arrays.equals(it, appKeyBytes) } ?: false
            // Both keys and the marker node must be present. A matching network key alone still
            // falls through to the reset.
            if (appKeyMatches && nodeExists) {
                Log.v(TAG, "loaded network is correct for keys")
                // bump the sequence number of every known node
                meshNetwork.nodes.forEach { node ->
                    node.sequenceNumber = node.sequenceNumber + 1
                }
                success()
                return
            }
        }
        Log.v(TAG, "loaded network is not correct for keys")
        if (doneReset == false) {
            Log.v(TAG, "resetting network")
            doneReset = true
            meshManagerApi.resetMeshNetwork()
            return
        }
        val failureMessage = configureNetwork(meshNetwork)
        if (failureMessage == null) {
            Log.v(TAG, "network configured successfully")
            success()
        } else {
            Log.e(TAG, "network config failed $failureMessage")
            failure(failureMessage)
        }
    }

    /**
     * Returns null on success, or a message that names the step that failed. Steps already done
     * before the failure stay applied.
     */
    private fun configureNetwork(meshNetwork: MeshNetwork): String? {
        clearAppKeys(meshNetwork)
        Log.v(TAG, "configuring network")
        val netKey = meshNetwork.netKeys[0]
        if (meshNetwork.updateNetKey(netKey, networkKey) == false) return "couldn't set network key"
        val appKey = meshNetwork.createAppKey()
        meshNetwork.addAppKey(appKey)
        if (meshNetwork.updateAppKey(appKey, applicationKey) == false) return "couldn't set app key"
        meshNetwork.provisioners.forEach { provisioner -> meshNetwork.removeProvisioner(provisioner) }
        // The phone address is picked at random from the mask plus one up to 0x7fff, the top of
        // the mesh unicast range. This keeps it outside the provisioner's first range.
        configureProvisioner(meshNetwork, ((BleMeshModule.EDGE_UUID_UNICAST_MASK + 1)..0x7fff).random())
        return null
    }

    private fun clearAppKeys(meshNetwork: MeshNetwork) {
        meshNetwork.appKeys.forEach { appKey -> meshNetwork.removeAppKey(appKey) }
    }

    /**
     * Gives the new provisioner the range from 0x0001 to the mask plus the phone's own single
     * address, then makes it the selected provisioner.
     */
    private fun configureProvisioner(meshNetwork: MeshNetwork, phoneAddress: Int): Provisioner {
        val provisioner = Provisioner(UUID.randomUUID().toString(), listOf(
            AllocatedUnicastRange(0x0001, BleMeshModule.EDGE_UUID_UNICAST_MASK),
            AllocatedUnicastRange(phoneAddress, phoneAddress)
        ), emptyList(), emptyList(), meshNetwork.meshUUID)
        provisioner.assignProvisionerAddress(phoneAddress)
        meshNetwork.addProvisioner(provisioner)
        meshNetwork.selectProvisioner(provisioner)
        // Names the first node THIS PHONE, the marker that onNetworkLoaded looks for on later
        // loads.
        meshNetwork.updateNodeName(meshNetwork.nodes[0], "THIS PHONE")
        return provisioner
    }

    override fun onNetworkLoadFailed(error: String?) {
        failure(error ?: "network load failed with no error message")
    }
}
