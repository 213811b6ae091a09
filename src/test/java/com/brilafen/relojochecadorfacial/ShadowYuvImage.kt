/*
 * A Robolectric shadow for YuvImage.compressToJpeg. It reads the real object's NV21 bytes,
 * converts each pixel inside rectangle to RGB and writes the result as a JPEG through ImageIO.
 */
package com.brilafen.relojochecadorfacial

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

// Stands in for the device's JPEG encoder, which Robolectric lacks: NV21 to RGB, then JPEG
// through javax.imageio.
@Implements(YuvImage::class)
class ShadowYuvImage {
    /**
     * Robolectric injects the YuvImage this shadow stands for, whose width, height and data are
     * read below.
     */
    @RealObject
    private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val nv21 = real.yuvData
        val image = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val px = x + rectangle.left
                val py = y + rectangle.top
                val luma = nv21[py * w + px].toInt() and 0xFF
                // NV21 stores the full Y plane first, then one V,U pair per 2x2 block. For width
                // 64 and height 48, pixel (5, 3) reads V at 64·48 + 1·64 + 2·2 = 3140 and U at
                // 3141.
                val uv = w * real.height + (py / 2) * w + (px / 2) * 2
                val v = (nv21[uv].toInt() and 0xFF) - 128
                val u = (nv21[uv + 1].toInt() and 0xFF) - 128
                // Full-range BT.601 conversion: neutral chroma of 128 gives u = v = 0, so r, g and
                // b all equal luma.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                image.setRGB(x, y, (r shl 16) or (g shl 8) or b)
            }
        }
        // ImageIO.write returns false when it has no writer for the format.
        return ImageIO.write(image, "jpg", stream)
    }
}
