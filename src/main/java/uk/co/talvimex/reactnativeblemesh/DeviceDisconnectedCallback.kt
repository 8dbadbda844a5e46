/*
 * Lets the owner react when the proxy link drops without the phone asking for it.
 */
package uk.co.talvimex.reactnativeblemesh

/**
 * Told when the link to the proxy node drops.
 */
interface DeviceDisconnectedCallback {
    fun onDeviceDisconnect()
}
