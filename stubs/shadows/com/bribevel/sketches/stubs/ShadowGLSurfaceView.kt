// Stand-in for the GPU: Robolectric has no EGL, so no GL thread ever draws. This shadow of
// GLSurfaceView keeps the renderer and, when a render is requested or the view's size changes, calls
// on the main looper the renderer's onSurfaceCreated (once), onSurfaceChanged (when the size
// changed) and onDrawFrame, as the GL thread does on a phone while the view is in a window.
package com.bribevel.sketches.stubs

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView
    private var renderer: GLSurfaceView.Renderer? = null
    private var created = false
    private var width = 0
    private var height = 0
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    @Implementation
    fun setRenderer(renderer: GLSurfaceView.Renderer) {
        // A second call here replaces the renderer, whereas GLSurfaceView throws
        // IllegalStateException.
        this.renderer = renderer
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> requestRender() }
    }

    /**
     * Ignores the mode, so frames come only from requestRender or a size change; GLSurfaceView's
     * default continuous mode redraws unasked.
     */
    @Implementation
    fun setRenderMode(renderMode: Int) {
    }

    @Implementation
    fun requestRender() {
        Handler(Looper.getMainLooper()).post {
            val renderer = renderer ?: return@post
            // No surface outside a window, nor before the view has a size
            if (!view.isAttachedToWindow || view.width == 0 || view.height == 0) return@post
            if (!created) {
                created = true
                renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            }
            if (view.width != width || view.height != height) {
                width = view.width
                height = view.height
                renderer.onSurfaceChanged(gl, width, height)
            }
            renderer.onDrawFrame(gl)
        }
    }
}
