/*
 * Turns a one-way event into a blocking request. emit posts the event and holds the calling thread
 * until another thread passes an answer to submitResult or the timeout runs out.
 */
package com.belritra.datacapture.frameworks.core.events

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Sends an event, then waits a bounded time for the framework side to answer through
 * submitResult from another thread.
 */
class EventForResult<T>(name: String, private val timeoutMillis: Long = 2000) {
    private val event = Event(name)

    /**
     * Volatile because emit sets it on the waiting thread while submitResult reads it on the
     * answering thread.
     */
    @Volatile
    private var pending: CompletableFuture<T>? = null

    fun emit(emitter: Emitter, payload: Map<String, Any?>, timeoutResult: T): T {
        val result = CompletableFuture<T>()
        // Stored before the event goes out, so an answer that arrives while emit is still running
        // still finds the future.
        pending = result
        event.emit(emitter, payload)
        return try {
            result.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // With the default of 2000 ms, a caller that gets no answer within two seconds
            // receives timeoutResult instead.
            timeoutResult
        } finally {
            // Cleared on every exit, so a submitResult that comes too late finds nothing to
            // complete and is ignored.
            pending = null
        }
    }

    fun submitResult(result: T) {
        pending?.complete(result)
    }
}
