/*
 * Builds a fake camera frame whose Y plane comes from luma(x, y) and whose U and V planes are
 * filled with 128, so the image is pure grey. The same three buffers back both the
 * android.media.Image planes and the ImageProxy returned by proxy(), which reports the given
 * rotation. The tests hand the proxy to the activity, and getImage leads back to this Image.
 */
package com.brilafen.relojochecadorfacial

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

// A YUV_420_888 camera frame of grey levels luma(x, y), as CameraX hands it to the analyzer,
// with the clockwise rotation that turns it upright.
class TestFrame(private val w: Int, private val h: Int, private val rotation: Int = 0, luma: (Int, Int) -> Int) : Image() {
    private val buffers = listOf(
        ByteBuffer.wrap(ByteArray(w * h) { luma(it % w, it / w).toByte() }),
        ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() }),
        ByteBuffer.wrap(ByteArray(w * h / 4) { 128.toByte() })
    )

    /**
     * Pixel stride is 1 and the row stride equals the plane width, so rows carry no padding: w for
     * Y, w / 2 for U and V.
     */
    private fun rowStride(i: Int) = if (i == 0) w else w / 2

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() {}
    /**
     * New Plane objects are made on every call but share the buffers, so a read that moves a
     * buffer's position is seen by every later reader.
     */
    override fun getPlanes(): Array<Plane> = Array(3) {
        object : Plane() {
            override fun getRowStride() = rowStride(it)
            override fun getPixelStride() = 1
            override fun getBuffer() = buffers[it]
        }
    }

    fun proxy(): ImageProxy = object : ImageProxy {
        override fun close() {}
        // The crop always covers the whole frame, since setCropRect keeps nothing.
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImage() = this@TestFrame
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = Array(3) {
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = rowStride(it)
                override fun getPixelStride() = 1
                override fun getBuffer() = buffers[it]
            }
        }
        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // Returns the constructor's rotation, such as 270 in the tests' upright front-camera
            // case.
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
