/*
 * Adds an edge device to the stored mesh network as a node, without provisioning it over the air.
 * run builds the node from a provisioner that owns only the edge address, adds it to the network
 * and returns without reporting success. Success comes later, when onNetworkUpdated sees a node
 * that holds that address. If a node already has the address, the task succeeds at once.
 */
package uk.co.talvimex.reactnativeblemesh

import android.util.Log
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.nordicsemi.android.mesh.AllocatedUnicastRange
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.NodeKey
import no.nordicsemi.android.mesh.Provisioner
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode

class MeshTaskAddNode(val meshManagerApi: MeshManagerApi, promise: Promise, val edgeUUID: String, val edgeAddress: Int, onComplete: () -> Unit): BaseBleMeshTask(promise, onComplete) {
    override val TAG = "MeshTaskAddNode-$edgeAddress"
    override fun run() {
        Log.d(TAG, "registering mesh node with address $edgeAddress")
        // This throws if no network has been loaded yet, so a network setup task must run first.
        val meshNetwork = meshManagerApi.meshNetwork!!
        if (meshNetwork.getNode(edgeAddress) != null) {
            Log.v(TAG, "node already in network")
            success()
            return
        }
        // The unicast range covers only the edge address, so the node built from this provisioner
        // owns that one address.
        val provisioner = Provisioner(edgeUUID, mutableListOf(AllocatedUnicastRange(edgeAddress, edgeAddress)), ArrayList(), ArrayList(),
            meshNetwork.meshUUID.toString()
        )
        provisioner.provisionerAddress = edgeAddress
        val node = ProvisionedMeshNode(provisioner, meshNetwork.netKeys, meshNetwork.appKeys)
        // This puts application key index 0 at the front of the node's list of added keys.
        node.addedAppKeys.add(0, NodeKey(0))
        meshNetwork.addNode(node)
    }
    override fun onNetworkUpdated(meshNetwork: MeshNetwork?) {
        super.onNetworkUpdated(meshNetwork)
        val nodes = meshNetwork!!.nodes
        // An update that does not contain the edge address leaves the task waiting for a later
        // callback.
        val inNetwork = nodes.any({ node -> node.hasUnicastAddress(edgeAddress) })
        if (!inNetwork) return
        Log.v(TAG, "network insertion confirmed")
        GlobalScope.launch {
            // short delay before reporting success
            delay(10)
            success()
        }
    }
}
