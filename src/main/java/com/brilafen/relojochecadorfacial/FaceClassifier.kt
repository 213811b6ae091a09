/*
 * Turns a face bitmap into a 256-value vector by scaling it to 16 by 16, converting each pixel to
 * grey, subtracting the mean and dividing by the norm. calculateDistance compares two such
 * vectors.
 */
package com.brilafen.relojochecadorfacial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

/**
 * Embedding facial sin red neuronal (no se incluye ningún modelo): el rostro reducido a una
 * cuadrícula de 16x16 grises, sin su media y de longitud 1, así que el mismo rostro tiene
 * similitud coseno cercana a 1 consigo mismo y un patrón distinto una claramente menor.
 */
class FaceClassifier(context: Context) {

    fun recognize(bitmap: Bitmap): FloatArray {
        val pixels = IntArray(LADO * LADO)
        // Scaling ignores the aspect ratio, so any crop is squeezed into the square grid.
        Bitmap.createScaledBitmap(bitmap, LADO, LADO, true).getPixels(pixels, 0, LADO, 0, 0, LADO, LADO)
        val grises = FloatArray(pixels.size) {
            val p = pixels[it]
            0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)
        }
        val media = grises.average().toFloat()
        for (i in grises.indices) grises[i] -= media
        val norma = sqrt(grises.sumOf { (it * it).toDouble() }).toFloat()
        // A uniform image has norm 0 and stays all zeros instead of being divided by zero.
        if (norma > 0f) for (i in grises.indices) grises[i] /= norma
        return grises
    }

    // Distancia euclidiana entre dos embeddings
    fun calculateDistance(a: FloatArray, b: FloatArray): Float {
        var suma = 0f
        // Only a's length is walked, so b must be at least as long. For unit vectors the result is
        // sqrt(2 - 2·cosine): 0 for the same pattern and about 1.41 for orthogonal ones.
        for (i in a.indices) suma += (a[i] - b[i]) * (a[i] - b[i])
        return sqrt(suma)
    }

    private companion object {
        const val LADO = 16
    }
}
