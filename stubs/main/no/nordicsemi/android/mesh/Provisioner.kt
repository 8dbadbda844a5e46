// Stand-in for the Bluetooth mesh library's provisioner (not served by any registry).
package no.nordicsemi.android.mesh

class Provisioner(
    val provisionerUuid: String,
    val allocatedUnicastRanges: List<AllocatedUnicastRange>,
    allocatedGroupRanges: List<Any>,
    allocatedSceneRanges: List<Any>,
    val meshUuid: String
) {
    var provisionerAddress: Int? = null

    /** Takes the address only when one of the allocated unicast ranges holds it. */
    fun assignProvisionerAddress(address: Int): Boolean {
        if (allocatedUnicastRanges.none { address in it.lowAddress..it.highAddress }) return false
        provisionerAddress = address
        return true
    }
}
