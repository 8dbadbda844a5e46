/*
 * Runs a low-latency BLE scan filtered to the Mesh Proxy service UUID. Every matching
 * advertisement goes to the callbacks with the device address as its id. startScan and cancelScan
 * share the single scanCallback object, which is what lets the platform stop the same scan.
 */
package uk.co.talvimex.reactnativeblemesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import no.nordicsemi.android.mesh.MeshManagerApi

/**
 * Scans for nodes advertising the Mesh Proxy service and reports each by its device address.
 */
class MeshScanner(val meshManagerApi: MeshManagerApi, private val callbacks: MeshScannerResultCallbacks) {

    interface MeshScannerResultCallbacks {
        fun onProxyNodeDiscovered(bleId: String, result: ScanResult)
    }

    /**
     * Kept as one instance because stopScan needs the same callback that startScan registered. A
     * device is reported again for each advertisement seen.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            callbacks.onProxyNodeDiscovered(result.device.address, result)
        }
    }

    // Null while Bluetooth is off; then nothing is scanned.
    private val scanner
        get() = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner

    fun startScan() {
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(BleMeshManager.MESH_PROXY_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner?.startScan(listOf(filter), settings, scanCallback)
    }

    fun cancelScan() {
        scanner?.stopScan(scanCallback)
    }
}
