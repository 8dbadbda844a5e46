/*
 * Tests the module's network tasks: the setupNetwork keys and the phone's provisioner node,
 * registerMeshNode, identify requests, and benching an edge with its acknowledgement wait. Calls
 * go through a queue, so a task runs only after the ones before it have settled. Several tests
 * start calls without waiting in order to show that order. Payloads are checked as hex access
 * payloads, as they reached the proxy.
 */
package uk.co.talvimex.reactnativeblemesh

import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import standins.waitUntil

@RunWith(RobolectricTestRunner::class)
class MeshNetworkTasksTest {
    /**
     * An acknowledgement: the ack opcode followed by CB, which is the first byte of the bench
     * opcode it answers.
     */
    private val ack = byteArrayOf(0xCA.toByte(), 0xB8.toByte(), 0x09, 0xCB.toByte())

    /**
     * Gives the promise outcome as text, or null if the call is still pending after the wait.
     */
    private fun ModuleFixture.setup(netKey: String = NET_KEY, appKey: String = APP_KEY) =
        call { module.setupNetwork("mesh", netKey, appKey, it) }

    @Test
    fun setupNetworkConfiguresKeysAndThePhone() {
        val fixture = ModuleFixture()
        assertEquals("resolved null", fixture.setup())
        val network = fixture.network
        assertArrayEquals(MeshParserUtils.toByteArray(NET_KEY), network.netKeys.single().key)
        assertArrayEquals(MeshParserUtils.toByteArray(APP_KEY), network.appKeys.single().key)
        val phoneAddress = network.provisioners.single().provisionerAddress!!
        // The phone's address lies in 0x5000..0x7FFF, apart from the 1..0x4FFF range that
        // uuidHelpers expects edge addresses to fall in.
        assertTrue(phoneAddress in 0x5000..0x7FFF)
        assertEquals("THIS PHONE", network.getNode(phoneAddress)!!.nodeName)

        // the same keys keep the network and bump its sequence numbers; other keys make a new one
        assertEquals("resolved null", fixture.setup())
        assertSame(network, fixture.network)
        // The phone is the only node, and the repeated setup has left its sequence number at 1.
        assertEquals(1, network.nodes.single().sequenceNumber)
        // Passing the network key as the app key changes the keys, so a new network is made with
        // it.
        assertEquals("resolved null", fixture.setup(appKey = NET_KEY))
        assertTrue(network !== fixture.network)
        assertArrayEquals(MeshParserUtils.toByteArray(NET_KEY), fixture.network.appKeys.single().key)
    }

    @Test
    fun setupNetworkRejectsKeysThatCannotBeSet() {
        val fixture = ModuleFixture()
        // Four hex digits are too short for a network key, and XY is not hex.
        assertEquals("rejected task failure: couldn't set network key", fixture.setup(netKey = "0011"))
        assertEquals("rejected task failure: couldn't set app key", fixture.setup(appKey = "XY112233445566778899AABBCCDDEEFF"))
    }

    @Test
    fun registerMeshNodeAddsTheEdgesInOrder() {
        val fixture = ModuleFixture()
        fixture.setup()
        val first = fixture.start { fixture.module.registerMeshNode(UUID.randomUUID().toString(), 0x0102, it) }
        // Started without waiting, so the second call queues behind the first.
        val second = fixture.start { fixture.module.registerMeshNode(UUID.randomUUID().toString(), 0x0103, it) }
        assertTrue(waitUntil { second.outcome != null })
        assertEquals("resolved null", first.outcome)
        assertEquals("resolved null", second.outcome)
        val node = fixture.network.getNode(0x0102)!!
        // Registration gives the node the app key at index 0.
        assertEquals(0, node.addedAppKeys.single().index)
        assertTrue(fixture.network.getNode(0x0103) != null)
        // a known address resolves at once and adds nothing
        assertEquals("resolved null", fixture.start { fixture.module.registerMeshNode("again", 0x0102, it) }.outcome)
        // The phone plus the two edges.
        assertEquals(3, fixture.network.nodes.size)
    }

    @Test
    fun identifyRequestsGoToAllOrOneNode() {
        val fixture = ModuleFixture().connected()
        fixture.setup()
        assertEquals("resolved null", fixture.call { fixture.module.requestNodeIdentifyBroadcast(it) })
        // 0x0104 is not registered, yet the request still goes out.
        assertEquals("resolved null", fixture.call { fixture.module.requestNodeIdentify(0x0104, it) })
        assertTrue(waitUntil { fixture.sentTo(0x0104).isNotEmpty() })
        // Both requests carry only the identify opcode, with no parameters.
        assertEquals(listOf("C2B809"), fixture.sentTo(0xFFFF))
        assertEquals(listOf("C2B809"), fixture.sentTo(0x0104))
    }

    @Test
    fun setNodeBenchedResolvesOnTheNodesAck() {
        val fixture = ModuleFixture(mapOf(0x0102 to "LEFT")).connected()
        fixture.setup()
        fixture.call { fixture.module.registerMeshNode("edge", 0x0102, it) }
        assertEquals("resolved null", fixture.call { fixture.module.setNodeBenched(0x0102, true, it) })
        // The bench opcode followed by 01 for true.
        assertEquals(listOf("CBB80901"), fixture.sentTo(0x0102))
        // Read without waiting, so the rejection for an unknown address must be immediate.
        assertEquals("rejected Couldn't find node with that uuid", fixture.start { fixture.module.setNodeBenched(0x0999, true, it) }.outcome)
    }

    @Test
    fun setNodeBenchedWaitsForItsOwnAckThenGivesUp() {
        // the proxy has no edge at 0x0102 to answer
        val fixture = ModuleFixture(mapOf(0x0103 to "RGHT")).connected()
        fixture.setup()
        fixture.call { fixture.module.registerMeshNode("edge", 0x0102, it) }
        fixture.call { fixture.module.registerMeshNode("edge", 0x0103, it) }
        val benched = fixture.start { fixture.module.setNodeBenched(0x0102, false, it) }
        // queued behind it, the next one's 30 seconds count from its own start
        val next = fixture.start { fixture.module.setNodeBenched(0x0103, true, it) }
        // Queued after both bench calls, so it settles only once they have.
        val later = fixture.start { fixture.module.startSession(it) }
        assertTrue(waitUntil { fixture.sentTo(0x0102).isNotEmpty() })
        // An ack for the bench opcode that comes from another node, so it must not settle the
        // bench for 0x0102.
        fixture.proxy.sendFromEdge(0x0103, ack)
        // This ack comes from the right node, but its last byte C2 names the identify opcode, not
        // the bench opcode.
        fixture.proxy.sendFromEdge(0x0102, byteArrayOf(0xCA.toByte(), 0xB8.toByte(), 0x09, 0xC2.toByte()))
        assertTrue(!waitUntil(2) { benched.outcome != null })
        // The wait runs on the main looper's clock. Idling it for 29 seconds leaves the bench
        // pending, and the 30th second rejects it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals(null, benched.outcome)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("rejected didn't receive benched set acknowledgement in 30 seconds", benched.outcome)
        assertTrue(waitUntil { later.outcome != null })
        // The next bench still resolves after the first one gave up.
        assertEquals("resolved null", next.outcome)
        assertEquals("resolved null", later.outcome)
    }

    @Test
    fun uuidHelpers() {
        val uuid = UUID.fromString("506c6179-6572-4446-8174-61000000000a")
        // A round trip through the byte form gives back the same UUID.
        assertEquals(uuid, UUIDFromBytes(uuid.toBytes()))
        // The expected 11 is the last byte 0x0a, which is 10, plus 1.
        assertEquals(11, uuid.toUnicastAddress())
        // With all low bits set, 0xFFFFFFFF mod 0x4FFF is 9020, so the address is 9021. This
        // expected form keeps every address within 1..0x4FFF.
        assertEquals(0xFFFFFFFFL % 0x4FFF + 1, UUID(0, -1).toUnicastAddress().toLong())
    }
}
