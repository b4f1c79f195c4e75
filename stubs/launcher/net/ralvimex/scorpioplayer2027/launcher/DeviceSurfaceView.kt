// Part of the Android device stand-in: a SurfaceView whose holder has a real Surface, as a
// device's has (Robolectric's own holder hands out none). Registered in robolectric.properties.
package net.ralvimex.scorpioplayer2027.launcher

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class DeviceSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val real by lazy { Surface(SurfaceTexture(false)) }
        override fun getSurface(): Surface = real
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = holder
}
