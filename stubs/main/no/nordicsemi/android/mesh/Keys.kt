// Stand-in for the Bluetooth mesh library's key and range types (not served by any registry).
package no.nordicsemi.android.mesh

class NetworkKey(val keyIndex: Int, var key: ByteArray)

class ApplicationKey(val keyIndex: Int, var key: ByteArray)

class NodeKey(val index: Int)

class AllocatedUnicastRange(val lowAddress: Int, val highAddress: Int)
