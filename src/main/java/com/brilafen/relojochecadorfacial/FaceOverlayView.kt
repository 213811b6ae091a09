/*
 * Keeps the last face rectangle and name passed to the update methods, and each update calls
 * invalidate so that onDraw repaints. The rectangle is drawn as an outline and the name as filled
 * text just above its top-left corner. Both use one shared Paint, whose color updateColor changes.
 */
package com.brilafen.relojochecadorfacial

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

// Dibuja sobre la vista previa el recuadro del rostro y, encima, el nombre reconocido.
class FaceOverlayView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var rostro: Rect? = null
    private var nombre: String? = null
    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 6f
        textSize = 48f
    }

    fun updateFace(rect: Rect?) {
        rostro = rect
        invalidate()
    }

    fun updateName(name: String?) {
        nombre = name
        invalidate()
    }

    fun updateColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no rectangle nothing is drawn, even when a name is set.
        val rect = rostro ?: return
        paint.style = Paint.Style.STROKE
        canvas.drawRect(rect, paint)
        nombre?.let {
            paint.style = Paint.Style.FILL
            // The text baseline sits 16 px above the box's top edge.
            canvas.drawText(it, rect.left.toFloat(), rect.top - 16f, paint)
        }
    }
}
