/*
 * Receives each event name and its payload that the bridge sends to the framework side.
 */
package com.belritra.datacapture.frameworks.core.events

/**
 * Sends a named event with its payload to the framework side.
 */
interface Emitter {
    fun emit(eventName: String, payload: Map<String, Any>)
}
