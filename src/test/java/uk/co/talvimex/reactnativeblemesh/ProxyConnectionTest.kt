/*
 * Checks the proxy link as JS sees it: connecting, connection-state events, PDUs in both
 * directions, dropped links, explicit disconnects, discovery events, and a connect that finds
 * nothing. Each test builds its own fixture, and connection events are read in order from the
 * host's record.
 */
package uk.co.talvimex.reactnativeblemesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.waitUntil

@RunWith(RobolectricTestRunner::class)
class ProxyConnectionTest {
    /**
     * Payload shapes of the onConnectionStateChanged events.
     */
    private val connected = mapOf("connected" to true)
    private val disconnected = mapOf("connected" to false)

    private fun ModuleFixture.connectionEvents() = events("onConnectionStateChanged")

    @Test
    fun packageMakesTheModuleNamedBleMesh() {
        assertEquals("BleMesh", ModuleFixture().module.name)
    }

    @Test
    fun connectProxyLinksPdusBothWays() {
        val fixture = ModuleFixture(mapOf(0x0102 to "LEFT")).connected()
        assertEquals(listOf(connected), fixture.connectionEvents())
        // isProxyConnected reports the live link.
        assertEquals("resolved true", fixture.call { fixture.module.isProxyConnected(it) })

        fixture.call { fixture.module.setupNetwork("mesh", NET_KEY, APP_KEY, it) }
        assertEquals("resolved null", fixture.call { fixture.module.requestNodeIdentify(0x0102, it) })
        // the request went out over Data In; the edge's answer came back over Data Out
        assertEquals(listOf("C2B809"), fixture.sentTo(0x0102))
        // The edge's name answer arrives from 0x0102, which shows as 258.0 when read as a JS
        // number.
        assertTrue(waitUntil { fixture.liveData() == listOf(mapOf("srcAddr" to 258.0, "name" to "LEFT")) })
    }

    @Test
    fun droppedLinkIsReportedAndScannedForAgain() {
        val fixture = ModuleFixture().connected()
        // A drop the phone did not ask for, so it is reported as a disconnect.
        fixture.proxy.dropLink()
        // the proxy still advertises, so scanning again finds it and links again
        assertTrue(waitUntil { fixture.connectionEvents() == listOf(connected, disconnected, connected) })
    }

    @Test
    fun disconnectProxyDropsTheLink() {
        val fixture = ModuleFixture().connected()
        assertEquals("resolved null", fixture.call { fixture.module.disconnectProxy(it) })
        assertEquals(listOf(connected, disconnected), fixture.connectionEvents())
        // After a requested disconnect, no reconnect follows and the link reads as down.
        assertEquals("resolved false", fixture.call { fixture.module.isProxyConnected(it) })
        // with no link it resolves at once
        assertEquals("resolved null", fixture.start { fixture.module.disconnectProxy(it) }.outcome)
    }

    @Test
    fun advertisingProxyIsReportedToJs() {
        val fixture = ModuleFixture()
        fixture.proxy.advertise()
        // Only the discovery is reported, and nothing connects until connectProxy is called.
        assertEquals(listOf("onMeshDiscovered"), fixture.host.events.map { it.first })
    }

    @Test
    fun connectWithNoProxyInRangeHoldsTheQueue() {
        val fixture = ModuleFixture()
        val connect = fixture.start { fixture.module.connectProxy(it) }
        val later = fixture.start { fixture.module.setupNetwork("mesh", NET_KEY, APP_KEY, it) }
        // The connect waits for a proxy that never appears, and setupNetwork waits behind it.
        assertTrue(!waitUntil(1) { connect.outcome != null || later.outcome != null })
        // disconnecting fails the pending connect, and the queue moves on
        fixture.call { fixture.module.disconnectProxy(it) }
        assertEquals("rejected task failure: Failed to connect", connect.outcome)
        // Once the connect had failed, the queued setup ran.
        assertEquals("resolved null", later.outcome)
    }
}
