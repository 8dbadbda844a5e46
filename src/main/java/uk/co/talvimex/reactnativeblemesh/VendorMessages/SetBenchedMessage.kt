/*
 * Builds the acknowledged vendor message that sets a node's benched state, using the company id
 * from BleMeshModule.
 */
package uk.co.talvimex.reactnativeblemesh.VendorMessages

import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.transport.VendorModelMessageAcked
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import uk.co.talvimex.reactnativeblemesh.BleMeshModule

class SetBenchedMessage {
  companion object {
    val OP_CODE = MeshParserUtils.getOpCode(MeshParserUtils.toByteArray("CBB809"), 3)

    fun getVendorMessage(benched: Boolean, appKey: ApplicationKey): VendorModelMessageAcked {
      val companyId = BleMeshModule.PLAYER_DATA_COMPANY_ID
      // A single payload byte, 1 for benched and 0 otherwise; HeartbeatMessage reads any nonzero
      // byte back as benched.
      val benchedInt = if (benched) 1 else 0
      // model id 0, vendor op code 0x0B
      return VendorModelMessageAcked(appKey, 0, companyId, 11, byteArrayOf(benchedInt.toByte()))
    }
  }
}
