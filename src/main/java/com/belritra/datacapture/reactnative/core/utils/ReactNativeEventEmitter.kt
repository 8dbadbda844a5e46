/*
 * Forwards events to the JavaScript side by turning each payload map into a JSON string and
 * emitting it through React Native's device event emitter module.
 */
package com.belritra.datacapture.reactnative.core.utils

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.belritra.datacapture.frameworks.core.events.Emitter
import org.json.JSONObject

class ReactNativeEventEmitter(private val reactContext: ReactApplicationContext) : Emitter {
    /**
     * Lazy, so the module is looked up on the first emit rather than when the emitter is built.
     */
    private val delegate by lazy {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    override fun emit(eventName: String, payload: Map<String, Any>) {
        delegate.emit(eventName, JSONObject(payload).toString())
    }
}
