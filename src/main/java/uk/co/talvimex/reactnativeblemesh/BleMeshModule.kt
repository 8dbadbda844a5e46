/*
 * Exposes a Bluetooth mesh stack to JavaScript as the React Native module "BleMesh". Multi-step
 * operations such as adding a node, connecting the proxy, setting up the network, starting or
 * pausing a session and benching a node are wrapped as tasks that run one at a time. The single
 * CallbackHandler registered with the BLE manager, mesh API, scanner and proxy connection passes
 * most events to whichever task is active. That task signals completion through runNextTask, which
 * hands the active slot to the next queued task. Mesh PDUs flow out through BleMeshManager and
 * come back into MeshManagerApi, while vendor payloads feed LiveDataSession, which reports to
 * JavaScript through emit.
 */
package uk.co.talvimex.reactnativeblemesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshManagerCallbacks
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.MeshStatusCallbacks
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode
import no.nordicsemi.android.mesh.transport.ControlMessage
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked

class BleMeshModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * Company identifier placed in every vendor message this module builds.
         */
        val PLAYER_DATA_COMPANY_ID = 0x09B8
        val EDGE_UUID_UNICAST_MASK = 0x4FFF
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by the React Native event emitter; nothing to do here
    }

    @ReactMethod
    fun removeListeners(count: Integer) {
        // Required by the React Native event emitter; nothing to do here
    }

    /**
     * One instance receives callbacks from all four collaborators, so task forwarding goes through
     * a single activeTask field.
     */
    inner class CallbackHandler: MeshManagerCallbacks, MeshStatusCallbacks, BleMeshManagerCallbacks, MeshScanner.MeshScannerResultCallbacks, ProxyNetworkConnection.ProxyNetworkConnectionCallbacks {
        private val TAG = "BleMeshModuleCallbackHandler"

        override fun onNetworkLoaded(meshNetwork: MeshNetwork?) {
            Log.d(TAG, "NetworkLoaded")
            activeTask?.onNetworkLoaded(meshNetwork)
        }

        override fun onNetworkUpdated(meshNetwork: MeshNetwork?) {
            Log.d(TAG, "NetworkUpdated")
            activeTask?.onNetworkUpdated(meshNetwork)
        }

        override fun onNetworkLoadFailed(error: String?) {
            Log.d(TAG, "NetworkLoadFailed")
            activeTask?.onNetworkLoadFailed(error)
        }

        override fun onNetworkImported(meshNetwork: MeshNetwork?) {
            Log.d(TAG, "NetworkImported")
            activeTask?.onNetworkImported(meshNetwork)
        }

        override fun onNetworkImportFailed(error: String?) {
            Log.d(TAG, "NetworkImportFailed")
            activeTask?.onNetworkImportFailed(error)
        }

        override fun sendProvisioningPdu(meshNode: UnprovisionedMeshNode?, pdu: ByteArray?) {
            Log.d(TAG, "sendProvisioningPdu")
            // The PDU is written to the BLE link before the active task sees it, so tasks only
            // observe traffic and never send it themselves.
            meshManager.sendPdu(pdu)
            activeTask?.sendProvisioningPdu(meshNode, pdu)
        }

        override fun onMeshPduCreated(pdu: ByteArray?) {
            Log.d(TAG, "MeshPduCreated")
            // Same order as provisioning: send over BLE first, then notify the task.
            meshManager.sendPdu(pdu)
            activeTask?.onMeshPduCreated(pdu)
        }

        override fun getMtu(): Int {
            // The task is notified, but the MTU reported to the mesh API always comes from the BLE
            // manager's maximum packet size.
            activeTask?.getMtu()
            return meshManager.maximumPacketSize
        }

        override fun onTransactionFailed(dst: Int, hasIncompleteTimerExpired: Boolean) {
            activeTask?.onTransactionFailed(dst, hasIncompleteTimerExpired)
        }

        override fun onUnknownPduReceived(src: Int, accessPayload: ByteArray?) {
            Log.d(TAG, "UnknownPduReceived from: $src")
            activeTask?.onUnknownPduReceived(src, accessPayload)

            // A missing payload still reaches the active task but is not passed to the live data
            // session.
            if (accessPayload == null)
                return

            liveDataSession.handleAccessPayload(src, accessPayload)
        }

        override fun onBlockAcknowledgementProcessed(dst: Int, message: ControlMessage) {
            Log.d(TAG, "BlockAcknowledgementProcessed")
            activeTask?.onBlockAcknowledgementProcessed(dst, message)
        }

        override fun onBlockAcknowledgementReceived(src: Int, message: ControlMessage) {
            Log.d(TAG, "BlockAcknowledgementReceived")
            activeTask?.onBlockAcknowledgementReceived(src, message)
        }

        override fun onMeshMessageProcessed(dst: Int, meshMessage: MeshMessage) {
            Log.d(TAG, "MeshMessageProcessed: $meshMessage")
            activeTask?.onMeshMessageProcessed(dst, meshMessage)
        }

        override fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage) {
            Log.d(TAG, "MeshMessageReceived")
            activeTask?.onMeshMessageReceived(src, meshMessage)
            // Only vendor status messages carry live data; other received messages go only to the
            // active task.
            if (meshMessage is VendorModelMessageStatus) {
                liveDataSession.handleAccessPayload(src, meshMessage.accessPayload)
            }

        }

        override fun onMessageDecryptionFailed(meshLayer: String?, errorMessage: String?) {
            Log.d(TAG, "MessageDecryptionFailed")
            activeTask?.onMessageDecryptionFailed(meshLayer, errorMessage)
        }

        override fun onDataReceived(bluetoothDevice: BluetoothDevice?, mtu: Int, pdu: ByteArray?) {
            // Raw notifications from the BLE link go back into the mesh API for reassembly and
            // decryption. A null PDU throws here.
            meshManagerApi.handleNotifications(mtu, pdu!!)
        }

        override fun onDataSent(device: BluetoothDevice?, mtu: Int, pdu: ByteArray?) {
            meshManagerApi.handleWriteCallbacks(mtu, pdu!!)
        }

        override fun onProxyNodeDiscovered(
            bleId: String,
            result: ScanResult
        ) {
            val discoveredNode = Arguments.createMap()

            emit("onMeshDiscovered", discoveredNode)
        }

        /**
         * The active task sees the change first, for example so a connect task can finish, and
         * then JavaScript gets onConnectionStateChanged with a "connected" flag.
         */
        override fun onConnectionStateChange(connected: Boolean) {
            activeTask?.onConnectionStateChange(connected)
            val mapEvent = Arguments.createMap()
            mapEvent.putBoolean("connected", connected)
            emit("onConnectionStateChanged", mapEvent)
        }
    }

    init {
        // Prepares a Looper on the constructing thread; Looper.prepare throws if that thread
        // already has one.
        Looper.prepare()
    }

    override fun getName(): String {
        return "BleMesh"
    }

    private val TAG: String = "BleMeshModule"


    /**
     * Declared first because the property initializers below run top to bottom and each registers
     * this handler.
     */
    private var callbackHandler = CallbackHandler()
    private val meshManager = BleMeshManager(reactApplicationContext).apply {

        setBleMeshManagerCallback(callbackHandler)
    }
    private val meshManagerApi = MeshManagerApi(reactApplicationContext).apply {
        setMeshManagerCallbacks(callbackHandler)
        setMeshStatusCallbacks(callbackHandler)
    }

    /**
     * Scanning begins as soon as the module is constructed, before any JavaScript call.
     */
    private val meshScanner = MeshScanner(meshManagerApi, callbackHandler).apply { startScan() }
    private val liveDataSession = LiveDataSession(meshManagerApi, this::emit)
    private val proxyConnection = ProxyNetworkConnection(meshManagerApi, meshManager, callbackHandler)
        .also {
            // The proxy connection also hears device disconnects from the BLE manager.
            meshManager.setDeviceDisconnectedCallback(it)
        }

    /**
     * FIFO of tasks waiting for the active slot; activeTask is null when the module is idle.
     */
    private val taskQueue: Queue<BaseBleMeshTask> = LinkedList()
    private var activeTask: BaseBleMeshTask? = null

    @ReactMethod
    fun registerMeshNode(edgeUUID: String, edgeAddress: Int, promise: Promise) {
        // The completion lambda frees the slot so the next queued task can run.
        executeTask(
                MeshTaskAddNode(meshManagerApi, promise, edgeUUID, edgeAddress) { this.runNextTask() })
    }

    @ReactMethod
    fun connectProxy(promise: Promise) {
        executeTask(MeshTaskConnectProxy(promise, proxyConnection, { runNextTask() }))
    }
    @ReactMethod
    fun isProxyConnected(promise: Promise) {
        // Answers immediately without queuing, so it can report the state while a connect task is
        // still pending.
        promise.resolve(proxyConnection.isConnected())
    }

    @ReactMethod
    fun disconnectProxy(promise: Promise) {
        // A pending connect task fails, and so leaves the active slot, before disconnecting, so its
        // caller is answered and later queued tasks are not held behind it.
        if (activeTask is MeshTaskConnectProxy)
            activeTask!!.failure("Failed to connect")

        proxyConnection.disconnect(promise)
    }

    @ReactMethod
    fun requestNodeIdentifyBroadcast(promise: Promise) {
        // Uses the first application key. Throws if no network is loaded or the network has no app
        // keys.
        val key = meshManagerApi.getMeshNetwork()!!.appKeys[0]
        // Opcode 0x02 with no parameters, sent unacknowledged.
        val message = VendorModelMessageUnacked(key, 0, PLAYER_DATA_COMPANY_ID, 0x02, null)
        // send this into the mesh 0xFFFF + vendor = 0x02
        meshManagerApi.createMeshPdu(0xFFFF, message)
        // Resolves once the PDU is created, not after any node responds.
        promise.resolve(null)
    }

    @ReactMethod
    fun requestNodeIdentify(nodeAddr: Int, promise: Promise) {
        val key = meshManagerApi.getMeshNetwork()!!.appKeys[0]
        val message = VendorModelMessageUnacked(key, 0, PLAYER_DATA_COMPANY_ID, 0x02, null)
        meshManagerApi.createMeshPdu(nodeAddr, message)
        promise.resolve(null)
    }

    @ReactMethod
    fun setupNetwork(name: String, networkKey: String, applicationKey: String, promise: Promise) {
        // Session state is cleared at call time, even if the setup task then waits in the queue.
        liveDataSession.sessionState.reset()
        executeTask(MeshTaskSetupNetwork(meshManagerApi, networkKey, applicationKey, promise, { this.runNextTask() }))
    }

    @ReactMethod
    fun transmitMeshState(promise: Promise) {
        // Runs outside the task queue and resolves right away.
        liveDataSession.sessionState.transmitState()
        promise.resolve(null)
    }

    @ReactMethod
    fun startSession(promise: Promise) {
        executeTask(MeshTaskStartSession(liveDataSession.sessionState, promise, { runNextTask() }))
    }

    @ReactMethod
    fun setSessionPaused(paused: Boolean, promise: Promise) {
        executeTask(MeshTaskSendPaused(liveDataSession.sessionState, promise, paused, { runNextTask() }))
    }

    @ReactMethod
    fun setNodeBenched(edgeAddress: Int, benched: Boolean, promise: Promise) {
        // The node is looked up by its unicast address.
        val network = meshManagerApi.getMeshNetwork()!!
        val node = network.getNode(edgeAddress)
        if (node == null) {
            promise.reject(null, "Couldn't find node with that uuid")
            return
        }

        // Give up on the acknowledgement 30 seconds after the task starts and move on to the next
        // task. The timer runs on the main thread, where the BLE callbacks end tasks too.
        val reject = GlobalScope.launch(Dispatchers.Main, CoroutineStart.LAZY) {
            delay(30000)
            // A timeout frees the slot before rejecting, so later tasks proceed even without an
            // acknowledgement.
            runNextTask()

            promise.reject(null, "didn't receive benched set acknowledgement in 30 seconds")
        }

        executeTask(object : MeshTaskSetBenched(meshManagerApi, promise, node, benched, {
            // Cancelling the timer on normal completion stops a late rejection and a second
            // runNextTask.
            reject.cancel()
            runNextTask()
        }) {
            override fun run() {
                // The timer was created lazily, so time spent waiting in the queue does not count
                // toward the 30 seconds.
                reject.start()
                super.run()
            }
        })
    }

    /**
     * Also passed to LiveDataSession so it can send events to JavaScript.
     */
    private fun emit(name: String, data: Any) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(name, data)
    }

    @Synchronized
    fun executeTask(task: BaseBleMeshTask) {
        if (activeTask == null) {
            activeTask = task
            task.run()
            return
        }

        this.taskQueue.add(task)
    }

    @Synchronized
    private fun runNextTask() {
        // poll returns null on an empty queue, which makes the module idle again. For example,
        // with A active and B and C queued, A's completion starts B, B's starts C, and C's leaves
        // activeTask null.
        activeTask = this.taskQueue.poll()
        activeTask?.run()
    }
}
