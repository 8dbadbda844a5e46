// Stand-in for a mesh proxy node and the edge devices behind it, which are hardware: it plays them
// on Robolectric's Bluetooth shadows. It advertises the Mesh Proxy service, accepts the GATT link,
// decodes the plain PDUs written to Data In (source, destination, access payload), answers a
// set-benched message with an ack and an identify request with an ID response from each addressed
// edge in range, and sends what an edge is given to say as notifications on Data Out.
package standins

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class ProxyNodeStandIn(private val edgeNames: Map<Int, String>, private val address: String = "00:11:22:33:44:55") {
    /** Every PDU written to Data In, in order. */
    val received: MutableList<ByteArray> = CopyOnWriteArrayList()

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var phoneAddress = 0

    private val dataIn = object : BluetoothGattCharacteristic(uuid("2add"), PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE) {
        // A write sets the value; the node answers once the write is done.
        override fun setValue(value: ByteArray?): Boolean {
            value?.let { pdu ->
                received.add(pdu)
                main.post { answer(pdu) }
            }
            return super.setValue(value)
        }
    }
    private val dataOut = BluetoothGattCharacteristic(uuid("2ade"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuid("1828"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(dataIn)
        addCharacteristic(dataOut)
    }

    private fun uuid(assigned: String) = UUID.fromString("0000$assigned-0000-1000-8000-00805f9b34fb")

    init {
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            shadowOf(newGatt).addDiscoverableService(service)
            main.post { shadowOf(newGatt).notifyConnection(address) }
        }
    }

    /** Comes into range: scans started from now on find it, and so do the running ones. */
    fun advertise() {
        val result = ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x28, 0x18)), -40, 0)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.filter { scan -> scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun dropLink() = shadowOf(gatt).notifyDisconnection(address)

    /** An edge sends an access payload to the phone, through this node. */
    fun sendFromEdge(src: Int, accessPayload: ByteArray) {
        val link = gatt!!
        val pdu = byteArrayOf((src shr 8).toByte(), src.toByte(), (phoneAddress shr 8).toByte(), phoneAddress.toByte()) + accessPayload
        shadowOf(link).gattCallback.onCharacteristicChanged(link, dataOut, pdu)
    }

    private fun answer(pdu: ByteArray) {
        val dst = ((pdu[2].toInt() and 0xFF) shl 8) or (pdu[3].toInt() and 0xFF)
        phoneAddress = ((pdu[0].toInt() and 0xFF) shl 8) or (pdu[1].toInt() and 0xFF)
        // Only these two opcodes get an answer; a real proxy node relays every network PDU into
        // the mesh, while this one only records it in received.
        when (pdu.drop(4).take(3).joinToString("") { "%02X".format(it) }) {
            // set benched: an edge in range acks the opcode's first byte
            "CBB809" -> if (dst in edgeNames) sendFromEdge(dst, byteArrayOf(0xCA.toByte(), 0xB8.toByte(), 0x09, 0xCB.toByte()))
            // identify: each addressed edge answers with its short id and four-letter name
            "C2B809" -> edgeNames.filterKeys { dst == 0xFFFF || it == dst }.forEach { (edge, name) ->
                val id = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(edge).array()
                sendFromEdge(edge, byteArrayOf(0xC3.toByte(), 0xB8.toByte(), 0x09) + id + name.toByteArray())
            }
        }
    }
}
