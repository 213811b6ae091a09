/*
 * Stores employees and their face embeddings in SQLite. guardarUsuarioConEmbeddings writes one
 * usuarios row and one embeddings row per capture inside a single transaction.
 * obtenerEmbeddingsPorUsuario reads one user's embeddings back in capture order and parses the
 * comma-joined text into float arrays.
 */
package com.brilafen.relojochecadorfacial

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Empleados y sus embeddings faciales; cada embedding se guarda como texto "val,val,val".
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "reloj_checador.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE usuarios (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)")
        db.execSQL(
            "CREATE TABLE embeddings (id_usuario INTEGER REFERENCES usuarios(id), " +
                    "face_num INTEGER, embedding TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // face_num 1, 2, 3 en el orden de captura
    fun guardarUsuarioConEmbeddings(nombre: String, embeddings: List<FloatArray>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val usuario = ContentValues().apply { put("nombre", nombre) }
            // insert returns the new row id, and every embedding row below stores it as
            // id_usuario.
            val idUsuario = db.insert("usuarios", null, usuario)
            embeddings.forEachIndexed { i, embedding ->
                val fila = ContentValues().apply {
                    put("id_usuario", idUsuario)
                    put("face_num", i + 1)
                    // Kotlin's Float toString gives a text that toFloat parses back to the same
                    // value, so embeddings read by obtenerEmbeddingsPorUsuario equal the ones
                    // stored.
                    put("embedding", embedding.joinToString(","))
                }
                db.insert("embeddings", null, fila)
            }
            // endTransaction rolls back unless this call was reached, so an exception in any
            // insert leaves neither the user nor any of its embeddings.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun obtenerEmbeddingsPorUsuario(idUsuario: Int): List<FloatArray> {
        val lista = mutableListOf<FloatArray>()
        // A user id with no rows gives an empty list.
        readableDatabase.rawQuery(
            "SELECT embedding FROM embeddings WHERE id_usuario = ? ORDER BY face_num",
            arrayOf(idUsuario.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                lista.add(cursor.getString(0).split(",").map { it.toFloat() }.toFloatArray())
            }
        }
        return lista
    }
}
