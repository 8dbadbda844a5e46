// Stand-in for the Bluetooth mesh library's unprovisioned node (not served by any registry); this
// project never provisions over the air.
package no.nordicsemi.android.mesh.provisionerstates

class UnprovisionedMeshNode
