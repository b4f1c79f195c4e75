// Stand-in for Jetpack Compose's Android-only LocalContext (androidx.compose.ui:ui on Android),
// which the Compose desktop artifacts lack. setContent provides it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext: no Context provided") }
