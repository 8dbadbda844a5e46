/*
 * Wraps a BLE GATT connection to one mesh proxy node. After service discovery, the library calls
 * isRequiredServiceSupported to look up the two proxy characteristics. It then calls initialize,
 * which sets the MTU and turns on notifications. sendPdu writes outgoing PDUs, and every
 * notification is passed to the mesh callbacks. Only disconnects the phone did not ask for reach
 * the disconnect callback. The characteristic fields are shared between these steps and are
 * cleared when the services go away.
 */
package uk.co.talvimex.reactnativeblemesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.observer.ConnectionObserver

/**
 * BLE link to a mesh proxy node: PDUs are written to Data In and arrive as notifications on Data
 * Out of the Mesh Proxy service.
 */
class BleMeshManager(context: Context) : BleManager(context) {

    companion object {
        val MESH_PROXY_UUID: UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb")
        val MESH_PROXY_DATA_IN: UUID = UUID.fromString("00002add-0000-1000-8000-00805f9b34fb")
        val MESH_PROXY_DATA_OUT: UUID = UUID.fromString("00002ade-0000-1000-8000-00805f9b34fb")
        /**
         * 517 is the largest ATT MTU a link can agree on, and the peer may grant less.
         */
        private const val MTU = 517
    }

    /**
     * Both callbacks are optional, and data and drops go unreported until they are set.
     */
    private var meshCallbacks: BleMeshManagerCallbacks? = null
    private var disconnectedCallback: DeviceDisconnectedCallback? = null
    private var dataIn: BluetoothGattCharacteristic? = null
    private var dataOut: BluetoothGattCharacteristic? = null

    /**
     * The payload room in one packet is the MTU less the 3-byte ATT header, so 514 when 517 is
     * granted.
     */
    val maximumPacketSize: Int
        get() = mtu - 3

    init {
        // Only the disconnect event is acted on, and the other connection states are ignored.
        connectionObserver = object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {}
            override fun onDeviceConnected(device: BluetoothDevice) {}
            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {}
            override fun onDeviceReady(device: BluetoothDevice) {}
            override fun onDeviceDisconnecting(device: BluetoothDevice) {}

            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                // A disconnect asked for by this side is no drop.
                if (reason != ConnectionObserver.REASON_SUCCESS) {
                    disconnectedCallback?.onDeviceDisconnect()
                }
            }
        }
    }

    fun setBleMeshManagerCallback(callbacks: BleMeshManagerCallbacks) {
        meshCallbacks = callbacks
    }

    fun setDeviceDisconnectedCallback(callback: DeviceDisconnectedCallback) {
        disconnectedCallback = callback
    }

    fun isDeviceReady(): Boolean = isReady

    /**
     * Writes without response, so no acknowledgement from the node is awaited. The callback
     * reports the bytes sent together with the current packet size. enqueue places the write
     * behind any earlier queued requests.
     */
    fun sendPdu(pdu: ByteArray?) {
        writeCharacteristic(dataIn, pdu, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .with { device, data -> meshCallbacks?.onDataSent(device, maximumPacketSize, data.value) }
            .enqueue()
    }

    /**
     * Called after service discovery, and it is also where dataIn and dataOut get set, so
     * initialize and sendPdu depend on it running first. The node counts as supported only if both
     * characteristics exist.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val service = gatt.getService(MESH_PROXY_UUID) ?: return false
        dataIn = service.getCharacteristic(MESH_PROXY_DATA_IN)
        dataOut = service.getCharacteristic(MESH_PROXY_DATA_OUT)
        return dataIn != null && dataOut != null
    }

    override fun initialize() {
        // Queued before the notification setup, so the MTU exchange runs first.
        requestMtu(MTU).enqueue()
        // The handler is set before notifications are enabled, so no early notification goes
        // unhandled.
        setNotificationCallback(dataOut).with { device, data ->
            meshCallbacks?.onDataReceived(device, maximumPacketSize, data.value)
        }
        enableNotifications(dataOut).enqueue()
    }

    /**
     * Dropped so that characteristics from a lost GATT session are not reused;
     * isRequiredServiceSupported sets them again on the next connection.
     */
    override fun onServicesInvalidated() {
        dataIn = null
        dataOut = null
    }
}
