/*
 * Keeps one proxy connection to the mesh open on request. connect sets connectionWanted and starts
 * a scan, the scanner's discovery callback connects to the node it found, and the disconnect
 * callback clears device and scans again. connectionWanted and device are shared by all these
 * paths; a non-null device is what counts as connected, and each change is reported through
 * handler.
 */
package uk.co.talvimex.reactnativeblemesh

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.facebook.react.bridge.Promise
import no.nordicsemi.android.mesh.MeshManagerApi

class ProxyNetworkConnection(
  val meshManagerApi: MeshManagerApi,
  val meshManager: BleMeshManager,
  val handler: ProxyNetworkConnectionCallbacks
) : DeviceDisconnectedCallback, MeshScanner.MeshScannerResultCallbacks {

  interface ProxyNetworkConnectionCallbacks {
    fun onConnectionStateChange(connected: Boolean)
  }

  private val scanner = MeshScanner(meshManagerApi, this)
  private var connectionWanted = false
  private var device: BluetoothDevice? = null

  fun connect() {
    // Returns early only once a device is stored; while a scan is pending device is still null, so
    // a second call scans again.
    if (device != null) {
      return
    }

    connectionWanted = true

    reconnectToNetwork()
  }

  fun disconnect(promise: Promise) {
    // Cleared first so that later discovery or disconnect callbacks do not start a new scan.
    connectionWanted = false
    scanner.cancelScan()

    if (meshManager.isDeviceReady()) {
      meshManager.disconnect()
        .done {
          Thread.sleep(1000) // wait one second before reporting the disconnect
          device = null
          handler.onConnectionStateChange(false)

          promise.resolve(null)
        }
        .fail { _, i ->
          promise.reject("failed to disconnect proxy error code: ${i}")
        }
        .enqueue()
    } else {
      promise.resolve(null)
    }
  }

  fun isConnected(): Boolean {
    return device != null
  }

  override fun onProxyNodeDiscovered(bleId: String, result: ScanResult) {
    // Scanning stops on every discovery, so a failed connection has to restart it through
    // reconnectToNetwork.
    scanner.cancelScan()

    if (!connectionWanted) { 
      return
    }

    // retry(5) retries the request up to five times before fail runs.
    meshManager.connect(result.device)
      .retry(5)
      .done {  connectedDevice ->
        device = connectedDevice
        handler.onConnectionStateChange(true)
      }
      .fail { _, _ ->
        reconnectToNetwork()
      }
      .enqueue()
  }

  override fun onDeviceDisconnect() {
    // Reports false only if a connection had been reported, so a drop before connecting sends no
    // event.
    if (device != null) {
      handler.onConnectionStateChange(false)
    }

    device = null
    reconnectToNetwork()
  }

  private fun reconnectToNetwork() {
    if (connectionWanted) {
      scanner.startScan()
    }
  }
}
