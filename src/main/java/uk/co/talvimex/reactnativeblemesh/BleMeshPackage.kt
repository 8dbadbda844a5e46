/*
 * Registers the BleMesh native module with React Native. Each call builds a new module for the
 * given context and supplies no view managers.
 */
package uk.co.talvimex.reactnativeblemesh

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands the React Native host the BleMesh module; it has no views.
 */
class BleMeshPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BleMeshModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
