// Stand-in for the Bluetooth mesh library's messages (not served by any registry). A vendor access
// payload is 0xC0|opCode, the company id little-endian, then the parameters.
package no.nordicsemi.android.mesh.transport

import no.nordicsemi.android.mesh.ApplicationKey

abstract class MeshMessage(val accessPayload: ByteArray)

class ControlMessage

/**
 * appKey and modelIdentifier go unused here; the library encrypts the access payload with the app
 * key before sending it.
 */
open class VendorModelMessage(appKey: ApplicationKey, modelIdentifier: Int, companyIdentifier: Int, opCode: Int, parameters: ByteArray?) :
    MeshMessage(byteArrayOf((0xC0 or opCode).toByte(), companyIdentifier.toByte(), (companyIdentifier shr 8).toByte()) + (parameters ?: ByteArray(0)))

class VendorModelMessageAcked(appKey: ApplicationKey, modelIdentifier: Int, companyIdentifier: Int, opCode: Int, parameters: ByteArray?) :
    VendorModelMessage(appKey, modelIdentifier, companyIdentifier, opCode, parameters)

class VendorModelMessageUnacked(appKey: ApplicationKey, modelIdentifier: Int, companyIdentifier: Int, opCode: Int, parameters: ByteArray?) :
    VendorModelMessage(appKey, modelIdentifier, companyIdentifier, opCode, parameters)

/** A vendor message received from a node. */
class VendorModelMessageStatus(accessPayload: ByteArray) : MeshMessage(accessPayload)
