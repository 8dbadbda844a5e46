/*
 * Starts a session on the shared mesh state and reports success straight away.
 */
package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.bridge.Promise

class MeshTaskStartSession(private val meshState: LiveDataState, promise: Promise, onComplete: () -> Unit) : BaseBleMeshTask(promise, onComplete) {
    override fun run() {
        meshState.startSession()
        success()
    }
}
