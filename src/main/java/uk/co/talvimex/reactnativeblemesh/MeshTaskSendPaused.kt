/*
 * Sets the shared session-paused flag to the requested value and reports success straight away,
 * with nothing to wait for.
 */
package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.bridge.Promise

class MeshTaskSendPaused(private val meshState: LiveDataState, promise: Promise, private val paused: Boolean, onComplete: () -> Unit) : BaseBleMeshTask(promise, onComplete) {
    override fun run() {
        meshState.setSessionPaused(paused)
        success()
    }
}
