/*
 * Checks the live-data path from end to end on a connected module with a set-up network. Vendor
 * messages from an edge must become onLiveDataMessage events with the right values. Session
 * changes must go out to all nodes. An edge that reports a stale state must be sent the phone's
 * state again.
 */
package uk.co.talvimex.reactnativeblemesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import no.nordicsemi.android.mesh.utils.MeshParserUtils.toByteArray
import standins.waitUntil

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    /**
     * Connecting comes first and then setupNetwork, so every test starts both linked and keyed.
     */
    private fun ModuleFixture.ready() = connected().also { call { module.setupNetwork("mesh", NET_KEY, APP_KEY, it) } }

    @Test
    fun edgeMessagesReachJsAsLiveData() {
        val fixture = ModuleFixture().ready()
        listOf(
            "C3B809" + "1A000000" + "4C454654", // ID response: short id, then name
            "C9B809" + "506C6179657244468174610000000001", // athlete ID
            "C4B809" + "01020000", // distance, little-endian
            "C6B809" + "FFFF", // distance per minute, signed
            "C5B809" + "10000000", // high-intensity running
            "CCB809" + "80", // heartbeat: any bit set is benched
            "CDB809" + "FFFF", // heart rate, unsigned
            "CAB809" + "CB", // ack: no event
            "C8B809" + "00", // unknown opcode: no event
        ).forEach { fixture.proxy.sendFromEdge(0x0102, toByteArray(it)) }
        // JS numbers come back as doubles, so the source address 0x0102 shows as 258.0.
        val src = "srcAddr" to 258.0
        // 01 02 00 00 read little-endian is 0x201, which is 513. FFFF is -1 when signed and 65535
        // when unsigned. 10 00 00 00 is 16. The ack and the unknown opcode add nothing, so there
        // are seven events in all.
        val expected = listOf(
            mapOf(src, "name" to "LEFT"),
            mapOf(src, "athleteId" to "506c6179-6572-4446-8174-610000000001"),
            mapOf(src, "distance" to 513.0),
            mapOf(src, "distancePerMin" to -1.0),
            mapOf(src, "highIntRunningDistance" to 16.0),
            mapOf(src, "benched" to true),
            mapOf(src, "heartrate" to 65535.0),
        )
        assertTrue(waitUntil { fixture.liveData().size >= expected.size })
        // Waits one more second so that any extra event from the ack or the unknown opcode would
        // show up before the exact check.
        waitUntil(1) { false }
        assertEquals(expected, fixture.liveData())
    }

    @Test
    fun sessionStateIsBroadcast() {
        val fixture = ModuleFixture().ready()
        assertEquals("resolved null", fixture.call { fixture.module.startSession(it) })
        assertEquals("resolved null", fixture.call { fixture.module.setSessionPaused(true, it) })
        assertEquals("resolved null", fixture.call { fixture.module.transmitMeshState(it) })
        // session id, state id little-endian, flags: propagate, then paused too
        assertTrue(waitUntil { fixture.sentTo(0xFFFF).size == 3 })
        // startSession takes the session id from 0 to 1 with state 0. Pausing raises the state to
        // 1 and sets the pause flag. transmitMeshState then sends the same state again unchanged.
        assertEquals(listOf("C7B809" + "01" + "0000" + "80", "C7B809" + "01" + "0100" + "82", "C7B809" + "01" + "0100" + "82"), fixture.sentTo(0xFFFF))
    }

    @Test
    fun staleEdgeStateIsAnswered() {
        val fixture = ModuleFixture().ready()
        fixture.call { fixture.module.startSession(it) }
        assertTrue(waitUntil { fixture.sentTo(0xFFFF).size == 1 })
        // This edge state matches the phone's, so no resend is expected within a second.
        fixture.proxy.sendFromEdge(0x0102, toByteArray("C7B809" + "01" + "0000" + "80"))
        assertTrue(!waitUntil(1) { fixture.sentTo(0xFFFF).size > 1 })
        // Session 0 differs from the phone's session 1, so the phone's state goes out again.
        fixture.proxy.sendFromEdge(0x0102, toByteArray("C7B809" + "00" + "0000" + "80"))
        assertTrue(waitUntil { fixture.sentTo(0xFFFF).size == 2 })
        assertEquals("C7B809" + "01" + "0000" + "80", fixture.sentTo(0xFFFF)[1])
        // Edge state is never passed to JS as live data.
        assertTrue(fixture.liveData().isEmpty())
    }
}
