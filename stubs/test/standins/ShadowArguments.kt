// Stand-in for React Native's native argument maps, which load on no JVM: Arguments.createMap()
// gives React Native's own JavaOnlyMap.
package standins

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * React Native itself returns a WritableNativeMap here.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
