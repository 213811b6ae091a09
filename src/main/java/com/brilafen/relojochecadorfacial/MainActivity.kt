package com.brilafen.relojochecadorfacial

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    private lateinit var previewView: PreviewView
    private lateinit var faceOverlayView: FaceOverlayView
    private lateinit var faceClassifier: FaceClassifier
    private lateinit var dbHelper: DatabaseHelper
    private val baseDeDatosRostros = HashMap<String, FloatArray>()
    private lateinit var faceDetector: FaceDetector
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var btnRegistrar: Button
    private var registrandoNuevoUsuario = false

    private val listaEmbeddingsTemporal = mutableListOf<FloatArray>()
    private var ultimoEmbeddingCapturado: FloatArray? = null //solo para validar cambios en el momento del registro

    private var yaReconocido = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        dbHelper = DatabaseHelper(this)

        previewView = findViewById(R.id.previewView)
        faceOverlayView = findViewById(R.id.faceOverlayView)
        btnRegistrar = findViewById(R.id.btnRegistrar)


        faceClassifier = FaceClassifier(this)

        // Inicializamos el detector de rostros
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .build()
        faceDetector = FaceDetection.getClient(options)

        cameraExecutor = Executors.newSingleThreadExecutor()




        cargarUsuariosDesdeDB()

        btnRegistrar.setOnClickListener {
            registrandoNuevoUsuario = true
            // Disabled so that a second tap cannot restart a registration already in progress.
            btnRegistrar.isEnabled = false
            btnRegistrar.setText("Registrando...")

            // Color base para empezar (Verde brillante)
            faceOverlayView.updateColor(Color.GREEN)

            Toast.makeText(this, "Mira fijamente a la cámara", Toast.LENGTH_SHORT).show()
        }

        startCamera()
    }


    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Binding runs on the main executor because bindToLifecycle must be called from the main
        // thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }

            // Image analysis
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    // Analysis runs on one background thread, so frames are handled one at a time.
                    it.setAnalyzer(cameraExecutor) { imageProxy ->
                        processImageProxy(imageProxy)
                    }
                }

            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

            try {
                // Asegurarnos de desvincular cualquier cosa previa
                cameraProvider.unbindAll()

                // Binding to the activity's lifecycle starts and stops the camera with the
                // activity.
                cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalyzer
                )
            } catch (exc: Exception) {
                Log.e("ERROR", "Fallo al iniciar cámara", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * The success listener reads the frame's planes, so the proxy is closed only in the complete
     * listener; closing earlier would free the buffers while they are still in use. With
     * KEEP_ONLY_LATEST no new frame arrives until this close happens.
     */
    @ExperimentalGetImage
    private fun processImageProxy(imageProxy: ImageProxy) {
        if (yaReconocido) {
            // Lo cerramos lo antes posible para no saturar el proxy
            imageProxy.close()

            return
        }
        val mediaImage = imageProxy.image
        if (mediaImage != null) {
            // Passing the rotation lets ML Kit detect faces in their upright orientation.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            faceDetector.process(image)
                .addOnSuccessListener { faces ->
                    if (faces.isNotEmpty()) {
                        // Only the first detected face is used.
                        val face = faces[0]
                        val boundingBox = face.boundingBox

                        // Convertimos al espejo para la UI
                        val scaleX = previewView.width.toFloat() / mediaImage.height.toFloat()
                        val scaleY = previewView.height.toFloat() / mediaImage.width.toFloat()

                        val viewRect = Rect(
                            (previewView.width - (boundingBox.right * scaleX)).toInt(),
                            (boundingBox.top * scaleY).toInt(),
                            (previewView.width - (boundingBox.left * scaleX)).toInt(),
                            (boundingBox.bottom * scaleY).toInt()
                        )

                        runOnUiThread { faceOverlayView.updateFace(viewRect) }

                        val currentBitmap = imageProxyToBitmap(imageProxy)
                        val croppedFace = cropFace(currentBitmap, boundingBox)

                        if (croppedFace != null) {
                            val embedding = faceClassifier.recognize(croppedFace)

                            if (registrandoNuevoUsuario) {
                                manejarCapturaTriple(embedding)
                            } else {
                                buscarCoincidencia(embedding)
                            }
                        }
                    } else {
                        runOnUiThread {
                            faceOverlayView.updateFace(null)
                            faceOverlayView.updateName(null)
                        }
                    }
                }
                .addOnCompleteListener {
                    imageProxy.close()
                }
        }
    }

    /**
     * A frame counts as a new capture only if its similarity to the last accepted one is under
     * 0.85, so the user has to move between captures. Frames closer than that are dropped
     * silently, and the third accepted capture ends the sequence.
     */
    private fun manejarCapturaTriple(embedding: FloatArray) {
        if (listaEmbeddingsTemporal.isEmpty()) {
            // --- PRIMERA CAPTURA ---
            listaEmbeddingsTemporal.add(embedding)
            ultimoEmbeddingCapturado = embedding

            runOnUiThread {
                faceOverlayView.updateColor(Color.YELLOW) // Cambia a amarillo por 0.6seg
                Toast.makeText(this, "¡Bien! Ahora gira la cabeza...", Toast.LENGTH_SHORT).show()

                Handler(mainLooper).postDelayed({
                    faceOverlayView.updateColor(Color.GREEN)
                }, 600)
            }
            return // Salimos para no rebotar el mismo frame
        }

        // 2. Comparar el nuevo frame contra el ÚLTIMO capturado (no contra la base)
        val similitudConUltimo = calcularSimilitudCoseno(embedding, ultimoEmbeddingCapturado!!)

        if (similitudConUltimo < 0.85f) {
            listaEmbeddingsTemporal.add(embedding)
            ultimoEmbeddingCapturado = embedding

            runOnUiThread {
                faceOverlayView.updateColor(Color.YELLOW)
                if (listaEmbeddingsTemporal.size < 3) {
                    Toast.makeText(
                        this,
                        "Captura ${listaEmbeddingsTemporal.size} lista",
                        Toast.LENGTH_SHORT
                    ).show()
                    Handler(mainLooper).postDelayed({
                        faceOverlayView.updateColor(Color.GREEN)
                    }, 600)
                } else {
                    finalizarRegistro()
                }
            }
        }
    }



    private fun buscarCoincidencia(nuevoEmbedding: FloatArray) {
        var mejorCoincidencia = "Desconocido"
        val umbral = 0.8 // 80% de certeza
        var maxSimilitud = 0f

        for ((nombre, embeddingGuardado) in baseDeDatosRostros) {
            val similitud = calcularSimilitudCoseno(nuevoEmbedding, embeddingGuardado)
            // The match must be strictly above 0.8. The best score wins, and on a tie the entry
            // seen first in the map is kept. An empty map always yields "Desconocido".
            if (similitud > umbral && similitud > maxSimilitud) {
                maxSimilitud = similitud
                mejorCoincidencia = nombre
            }
        }

        runOnUiThread {
            faceOverlayView.updateName(mejorCoincidencia)



            // LÓGICA DE TIEMPO PARA PERMITIR NUEVO REGISTRO
            // Si la cara ya fue reconocida como alguien conocido
            if (mejorCoincidencia != "Desconocido") {
                // 1. Activamos el bloqueo inmediato
                yaReconocido = true

                // 2. Bloqueamos el botón de registro para que el usuario vea que hay una pausa
                btnRegistrar.isEnabled = false
                btnRegistrar.alpha = 0.5f // Lo volvemos transparente para indicar bloqueo

                // 3. Esperamos 4 segundos antes de permitir reconocer a "otro" o "al mismo" otra vez
                Handler(mainLooper).postDelayed({
                    yaReconocido = false
                    faceOverlayView.updateName(null)
                    // No necesitamos habilitar el botón aquí porque si el usuario
                    // no se quitó, el botón sigue bloqueado hasta que la cara sea "Desconocido"
                }, 4000)

            } else {
                // 4. Si detecta un "Desconocido", el registro está permitido de inmediato
                btnRegistrar.isEnabled = true
                btnRegistrar.alpha = 1.0f
            }
        }
    }

    private fun finalizarRegistro() {
        // Cleared before the dialog opens so frames arriving meanwhile go to recognition and
        // cannot add a fourth capture.
        registrandoNuevoUsuario = false

        runOnUiThread {


            // Pedir el nombre
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Nombre del Empleado")

            // Creamos un EditText simple para el diálogo
            val input = EditText(this)
            builder.setView(input)

            // Esto evita que el usuario cierre el diálogo tocando fuera del rectángulo
            builder.setCancelable(false)

            builder.setPositiveButton("Guardar") { dialog, _ ->
                val nombre = input.text.toString()

                // An empty name saves nothing, but the reset below still runs, so the three
                // captures are discarded.
                if (nombre.length>0) {
                    //Guardar en la base de datos
                    dbHelper.guardarUsuarioConEmbeddings(nombre, listaEmbeddingsTemporal)

                    // Actualizamos las variables en memoria al registrar el usuario para reconocimiento
                    baseDeDatosRostros[nombre] = listaEmbeddingsTemporal[0]


                    Toast.makeText(this, "Guardado: $nombre", Toast.LENGTH_SHORT).show()
                }

                // Limpiar y resetear
                listaEmbeddingsTemporal.clear()
                ultimoEmbeddingCapturado = null
                btnRegistrar.isEnabled = true
                btnRegistrar.setText("Registrar Rostro")
                faceOverlayView.updateColor(Color.WHITE) // Reseteo a blanco, listo para iniciar un nuevo registro

            }

            builder.show()
        }
    }

    // Función para cargar todo desde SQLite al inicio
    private fun cargarUsuariosDesdeDB() {
        val db = dbHelper.readableDatabase

        // Filtramos por face_num = 1 para cargar una sola referencia por persona.
        val cursor = db.rawQuery(
            "SELECT u.nombre, e.embedding FROM usuarios u " +
                    "JOIN embeddings e ON u.id = e.id_usuario " +
                    "WHERE e.face_num = 1", null
        )

        if (cursor.moveToFirst()) {
            do {
                val nombre = cursor.getString(0)
                val embeddingString = cursor.getString(1)

                // Convertimos el String de coordenadas "val,val,val" de nuevo a FloatArray
                val embeddingArray = embeddingString.split(",").map { it.toFloat() }.toFloatArray()

                // Se guarda en el Map para reconocimiento en tiempo real
                baseDeDatosRostros[nombre] = embeddingArray

                }
            while (cursor.moveToNext())
        }
        cursor.close()

    }


    // Función para calcular qué tan parecidos son dos rostros (similitud coseno)
    private fun calcularSimilitudCoseno(v1: FloatArray, v2: FloatArray): Float {
        var dotProduct = 0.0f
        var normA = 0.0f
        var normB = 0.0f
        for (i in 0 ..< v1.size) {
            dotProduct += v1[i] * v2[i]
            normA += v1[i] * v1[i]
            normB += v2[i] * v2[i]
        }
        return (dotProduct / (sqrt(normA.toDouble()) * sqrt(normB.toDouble()))).toFloat()
    }

    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap {
        val yBuffer = imageProxy.planes[0].buffer
        val uBuffer = imageProxy.planes[1].buffer
        val vBuffer = imageProxy.planes[2].buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // NV21 expects the Y plane followed by V/U chroma, so the V buffer is copied ahead of U.
        val nv21 = ByteArray(ySize + uSize + vSize)
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(
            nv21,
            ImageFormat.NV21,
            imageProxy.width,
            imageProxy.height,
            null
        )
        val out = ByteArrayOutputStream()
        // JPEG quality 100 is a round trip used only to obtain a Bitmap.
        yuvImage.compressToJpeg(Rect(0, 0, yuvImage.width, yuvImage.height), 100, out)
        val imageBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        // Turned upright by the frame's rotation, as ML Kit gives the boundingBox.
        val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)


    }


    // Mas abajo, al validar el acceso
    fun validarAcceso(rostroCapturado: Bitmap, idUsuarioABuscar: Int) {
        val vectorNuevo = faceClassifier.recognize(
            rostroCapturado
        ) // Sacas el vector de la foto que acaba de tomar la cámara

        // Obtenemos TODOS los rostros del usuario que queremos validar desde SQLite
        val listaVectoresBD = dbHelper.obtenerEmbeddingsPorUsuario(idUsuarioABuscar)

        if (listaVectoresBD.isNotEmpty()) {
            var sumaDistancias = 0f

            // Comparamos el vector nuevo contra cada uno de los guardados
            for (vectorBD in listaVectoresBD) {
                val distancia = faceClassifier.calculateDistance(vectorNuevo, vectorBD)
                sumaDistancias += distancia
            }

            // 2. Calculamos el promedio
            val promedioFinal = sumaDistancias / listaVectoresBD.size

            // 3. Decisión basada en el promedio
            if (promedioFinal < 0.4f) {
                println("ACCESO CONCEDIDO: Promedio $promedioFinal")
            } else {
                println("ACCESO DENEGADO: El rostro no coincide lo suficiente ($promedioFinal)")
            }
        }
    }

    // Recorta el rostro del bitmap según el boundingBox; devuelve null si el recorte falla
    private fun cropFace(bitmap: Bitmap, boundingBox: Rect): Bitmap? {
        return try {
            // CRÍTICO: El recorte se hace sobre el bitmap ya rotado
            // MLKit da el boundingBox con base en la imagen rotada
            val x = boundingBox.left.coerceAtLeast(0)
            val y = boundingBox.top.coerceAtLeast(0)
            val w = boundingBox.width().coerceAtMost(bitmap.width - boundingBox.left)
            val h = boundingBox.height().coerceAtMost(bitmap.height - boundingBox.top)

            Bitmap.createBitmap(bitmap, x, y, w, h)
        } catch (e: Exception) {
            null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued analysis tasks finish and no new ones are accepted.
        cameraExecutor.shutdown()
        faceDetector.close()
    }



}
