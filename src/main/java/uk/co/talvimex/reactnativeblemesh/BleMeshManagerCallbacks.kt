/*
 * Receives each PDU the manager reads from or writes to the proxy link.
 */
package uk.co.talvimex.reactnativeblemesh

import android.bluetooth.BluetoothDevice

/**
 * Told of each PDU received from, and written to, the proxy node.
 */
interface BleMeshManagerCallbacks {
    /**
     * mtu carries the manager's maximumPacketSize, which is the MTU less 3, not the raw MTU.
     */
    fun onDataReceived(bluetoothDevice: BluetoothDevice?, mtu: Int, pdu: ByteArray?)
    fun onDataSent(device: BluetoothDevice?, mtu: Int, pdu: ByteArray?)
}
