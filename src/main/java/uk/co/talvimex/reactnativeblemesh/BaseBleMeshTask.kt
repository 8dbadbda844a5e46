/*
 * Serves as the base for Bluetooth mesh tasks that settle a React Native promise: a subclass
 * implements run, and this class takes the mesh manager, mesh status and proxy connection
 * callbacks. Most callbacks here only log their name under TAG. Among the callbacks, only a failed
 * transaction or a failed message decryption settles the task, by calling failure. Both success
 * and failure run onComplete before settling the promise. Subclasses override the callbacks they
 * depend on and call success when their work is done.
 */
package uk.co.talvimex.reactnativeblemesh

import android.util.Log
import com.facebook.react.bridge.Promise
import no.nordicsemi.android.mesh.MeshManagerCallbacks
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.MeshStatusCallbacks
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode
import no.nordicsemi.android.mesh.transport.ControlMessage
import no.nordicsemi.android.mesh.transport.MeshMessage

abstract class BaseBleMeshTask (val promise: Promise, val onComplete: () -> Unit): MeshStatusCallbacks, MeshManagerCallbacks, ProxyNetworkConnection.ProxyNetworkConnectionCallbacks {
    /**
     * Open so each subclass can log under its own tag.
     */
    open val TAG: String = "BaseBleMeshTask"
    
    abstract fun run();

    /**
     * The value defaults to null, so a task with no result resolves the promise with null.
     */
    open fun success(value: Any? = null) {
        onComplete();
        promise.resolve(value);
    }

    /**
     * The message gets a fixed prefix, so failure("TransactionFailed") rejects with "task failure:
     * TransactionFailed".
     */
    open fun failure(errorMessage: String) {
        onComplete()
        promise.reject(null, "task failure: ${errorMessage}")
    }
    
    /**
     * The destination and the timer flag are ignored, so any failed transaction fails the whole
     * task.
     */
    override fun onTransactionFailed(dst: Int, hasIncompleteTimerExpired: Boolean) {
        Log.d(TAG, "TransactionFailed");
        failure("TransactionFailed");
    }

    override fun onUnknownPduReceived(src: Int, accessPayload: ByteArray?) {
        Log.d(TAG, "UnknownPduReceived");
    }

    override fun onBlockAcknowledgementProcessed(dst: Int, message: ControlMessage) {
        Log.d(TAG, "BlockAcknowledgementProcessed");
    }

    override fun onBlockAcknowledgementReceived(src: Int, message: ControlMessage) {
        Log.d(TAG, "BlockAcknowledgementReceived");
    }

    override fun onMeshMessageProcessed(dst: Int, meshMessage: MeshMessage) {
        Log.d(TAG, "MeshMessageProcessed");
    }

    override fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage) {
        Log.d(TAG, "MeshMessageReceived");
    }

    override fun onMessageDecryptionFailed(meshLayer: String?, errorMessage: String?) {
        Log.d(TAG, "MessageDecryptionFailed");
        failure("MessageDecryptionFailed");
    }

    override fun onNetworkLoaded(meshNetwork: MeshNetwork?) {
        Log.d(TAG, "NetworkLoaded");
    }

    override fun onNetworkUpdated(meshNetwork: MeshNetwork?) {
        Log.d(TAG, "NetworkUpdated");
    }

    override fun onNetworkLoadFailed(error: String?) {
        Log.d(TAG, "NetworkLoadFailed");
    }

    override fun onNetworkImported(meshNetwork: MeshNetwork?) {
        Log.d(TAG, "NetworkImported");
    }

    override fun onNetworkImportFailed(error: String?) {
        Log.d(TAG, "NetworkImportFailed");
    }

    override fun sendProvisioningPdu(meshNode: UnprovisionedMeshNode?, pdu: ByteArray?) {
        Log.d(TAG, "sendProvisioningPdu");
    }

    override fun onMeshPduCreated(pdu: ByteArray?) {
        Log.d(TAG, "MeshPduCreated");
    }

    override fun getMtu(): Int {
        return 0;
    }

    override fun onConnectionStateChange(connected: Boolean) {

    }
}
