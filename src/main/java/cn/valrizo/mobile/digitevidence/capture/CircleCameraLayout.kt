/*
 * Holds at most one CameraPreview and clips everything it draws to a centred circle through its
 * view outline. setCameraPreview stores the preview view, startView attaches it and release
 * detaches it.
 */
package cn.valrizo.mobile.digitevidence.capture

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Shows a CameraPreview clipped to a circle (the face frame of the capture screens).
 */
class CircleCameraLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var cameraPreview: CameraPreview? = null

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The circle's diameter is the shorter side, so a 600x800 view gets the oval
                // (0,100,600,700).
                val d = Math.min(view.width, view.height)
                val left = (view.width - d) / 2
                val top = (view.height - d) / 2
                outline.setOval(left, top, left + d, top + d)
            }
        }
        clipToOutline = true
    }

    fun setCameraPreview(preview: CameraPreview?) {
        cameraPreview = preview
    }

    /**
     * Puts the preview into the circle.
     */
    fun startView() {
        val preview = cameraPreview ?: return
        // Adding a view that already has a parent throws, so repeated calls attach the preview
        // only once.
        if (preview.parent == null) {
            addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Takes the preview out again.
     */
    fun release() {
        // Detaching the SurfaceView from the window destroys its surface, which makes
        // CameraPreview release the camera.
        removeAllViews()
        cameraPreview = null
    }
}
