/*
 * Connects the proxy link unless it is already up. Otherwise the task ends on the next
 * connection-state callback, where any disconnected report fails it.
 */
package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.bridge.Promise

class MeshTaskConnectProxy(promise: Promise, private val proxyNetworkConnection: ProxyNetworkConnection, onComplete: () -> Unit): BaseBleMeshTask(promise, onComplete) {
    override fun run() {
        if (proxyNetworkConnection.isConnected()) {
            success()
            return
        }
        proxyNetworkConnection.connect()
    }

    override fun onConnectionStateChange(connected: Boolean) {
        if (connected) {
            success()
        } else {
            failure("Failed to connect")
        }
    }
}
