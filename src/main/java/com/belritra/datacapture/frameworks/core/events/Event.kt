/*
 * Wraps one fixed event name so that callers pass only an emitter and a payload.
 */
package com.belritra.datacapture.frameworks.core.events

class Event(val name: String) {
    fun emit(emitter: Emitter, payload: Map<String, Any?>) {
        // Null values go through as they are; the emitter decides how to send them.
        @Suppress("UNCHECKED_CAST")
        emitter.emit(name, payload as Map<String, Any>)
    }
}
