// Stand-in for ML Kit's face detection (com.google.mlkit:face-detection), which no registry
// here serves: only the members the app calls. It finds the region of the frame's luminance
// that stands out from the background (the frame's corner) and, as ML Kit does, gives its box in
// the upright frame, the camera's frame turned clockwise by the image's rotationDegrees.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class Face(val boundingBox: Rect)

// The stand-in has one way of detecting, so it takes the performance mode and keeps nothing.
class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this

        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}

class FaceDetector {

    /**
     * Returns an already completed task with at most one face, the box of all pixels differing
     * from the corner by more than MARGEN. Real ML Kit detects faces with a model, asynchronously,
     * and can return several.
     */
    fun process(image: InputImage): Task<List<Face>> {
        val frame = image.mediaImage ?: return Tasks.forResult(emptyList())
        val plane = frame.planes[0]
        val luma = { x: Int, y: Int -> plane.buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF }
        val fondo = luma(0, 0)
        val w = frame.width
        val h = frame.height
        var left = w
        var top = h
        var right = -1
        var bottom = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                if (abs(luma(x, y) - fondo) > MARGEN) {
                    left = min(left, x)
                    top = min(top, y)
                    right = max(right, x)
                    bottom = max(bottom, y)
                }
            }
        }
        val box = when (image.rotationDegrees) {
            90 -> Rect(h - bottom - 1, left, h - top, right + 1)
            180 -> Rect(w - right - 1, h - bottom - 1, w - left, h - top)
            270 -> Rect(top, w - right - 1, bottom + 1, w - left)
            else -> Rect(left, top, right + 1, bottom + 1)
        }
        val faces = if (right < 0) emptyList() else listOf(Face(box))
        return Tasks.forResult(faces)
    }

    // Holds no native resources to release.
    fun close() {}

    private companion object {
        const val MARGEN = 40
    }
}
