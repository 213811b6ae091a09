/*
 * Robolectric tests that drive MainActivity without a camera. Synthetic TestFrame images go
 * through the private processImageProxy by reflection, and the main looper is idled so queued work
 * runs. The results are then read from the overlay's private fields, dialogs, toasts, logs,
 * standard output and the SQLite database. setUp initializes ML Kit's context before any activity
 * is built, and every test starts its own activity.
 */
package com.brilafen.relojochecadorfacial

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Face patterns: bright (true) and dim stripes; "turned" is the same person half turned.
    private val horizontal = { _: Int, y: Int -> y / 8 % 2 == 0 }
    private val vertical = { x: Int, _: Int -> x / 8 % 2 == 0 }
    /**
     * Stripes are 8 pixels wide. turned keeps the top 16 rows of horizontal and the lower 16 of
     * vertical. After FaceClassifier's normalization, horizontal and vertical have cosine 0
     * (distance about 1.41), and turned against either has cosine 0.5 (distance 1).
     */
    private val turned = { x: Int, y: Int -> if (y < 16) horizontal(x, y) else vertical(x, y) }

    @Before
    fun setUp() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Face pixels at 200 or 100 differ from the background of 20 by far more than the detector
     * stub's margin of 40, so the whole 32x32 face is found.
     */
    private fun grey(face: (Int, Int) -> Boolean, x: Int, y: Int) = if (face(x, y)) 200 else 100

    // A 64x48 frame, dark background, the 32x32 face at (16, 8); with rotation 270 the face is
    // drawn as the camera sees it, turned, and stands upright at (8, 16) once the frame is turned.
    private fun MainActivity.show(face: ((Int, Int) -> Boolean)?, rotation: Int = 0) {
        // With no face every pixel is background, so nothing is detected. With rotation 270,
        // camera x 16..47 maps to face rows 31..0 and camera y 8..39 to face columns 0..31.
        val frame = TestFrame(64, 48, rotation) { x, y ->
            if (face == null || x !in 16 until 48 || y !in 8 until 40) 20
            else if (rotation == 270) grey(face, y - 8, 47 - x) else grey(face, x - 16, y - 8)
        }
        val proxy = ClassParameter.from(ImageProxy::class.java, frame.proxy())
        // processImageProxy is private, so it is called by reflection with ImageProxy as the
        // parameter type. Idling the main looper afterwards runs the tasks queued on it before the
        // test reads any result.
        ReflectionHelpers.callInstanceMethod<Unit>(this, "processImageProxy", proxy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.register(name: String) {
        button().performClick()
        // Each capture differs from the one before it, so all three count, as the registration
        // test shows.
        listOf(horizontal, turned, horizontal).forEach { show(it) }
        save(name)
    }

    // Types the name into the open dialog and taps Guardar.
    private fun save(name: String) {
        // The latest dialog Robolectric recorded is the name prompt, and its view is the EditText
        // that receives the name.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.button() = findViewById<Button>(R.id.btnRegistrar)

    /**
     * Reads a private field of the overlay by reflection, such as rostro, nombre or paint.
     */
    private fun <T> MainActivity.overlay(field: String): T =
        ReflectionHelpers.getField(findViewById<FaceOverlayView>(R.id.faceOverlayView), field)

    /**
     * A fresh helper opens the same database file, so it sees what the activity saved. It returns
     * the face_num of every stored embedding, across all users, in ascending order.
     */
    private fun faceNums() = DatabaseHelper(RuntimeEnvironment.getApplication()).readableDatabase
        .rawQuery("SELECT face_num FROM embeddings ORDER BY face_num", null)
        .use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }

    @Test
    fun startShowsPreviewOverlayAndButtonAndOutlivesTheMissingCamera() {
        val activity = start()
        assertTrue(activity.findViewById<View>(R.id.previewView).isShown)
        assertTrue(activity.findViewById<View>(R.id.faceOverlayView).isShown)
        assertEquals("Registrar Rostro", activity.button().text.toString())
        assertTrue(activity.button().isEnabled)
        // Robolectric has no camera, so start-up logs this error, yet the activity still reaches
        // RESUMED with its views shown.
        assertTrue(ShadowLog.getLogsForTag("ERROR").any { it.msg == "Fallo al iniciar cámara" })
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    }

    @Test
    fun overlayBoxesTheMirroredFaceAndClearsWithoutOne() {
        val activity = start()
        activity.show(horizontal)
        val preview = activity.findViewById<View>(R.id.previewView)
        val sx = preview.width / 48f
        val sy = preview.height / 64f
        // The expected box swaps the frame's axes (48 across, 64 down) and mirrors x. Face columns
        // 16..48 become preview.width - 48·sx to preview.width - 16·sx. For example, a
        // 480-pixel-wide preview gives sx 10, left 0 and right 320.
        val mirrored = Rect((preview.width - 48 * sx).toInt(), (8 * sy).toInt(), (preview.width - 16 * sx).toInt(), (40 * sy).toInt())
        assertEquals(mirrored, activity.overlay<Rect?>("rostro"))
        // With nobody registered, a detected face is labeled Desconocido.
        assertEquals("Desconocido", activity.overlay<String?>("nombre"))

        activity.show(null)
        // A frame without a face clears both the box and the name.
        assertNull(activity.overlay<Rect?>("rostro"))
        assertNull(activity.overlay<String?>("nombre"))
    }

    @Test
    fun registrationTakesThreeDifferingCapturesAndStoresThemUnderTheName() {
        val activity = start()
        activity.button().performClick()
        assertFalse(activity.button().isEnabled)
        assertEquals("Registrando...", activity.button().text.toString())
        assertEquals(Color.GREEN, activity.overlay<Paint>("paint").color)
        activity.show(horizontal)
        activity.show(horizontal) // too like the last capture: not counted
        activity.show(turned)
        // Only two captures have counted so far, so the name dialog has not opened yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // This capture equals the first one but differs from turned, the last counted capture, so
        // it counts as the third.
        activity.show(horizontal)

        assertEquals("Nombre del Empleado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        save("Ana")
        assertEquals("Guardado: Ana", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 2, 3), faceNums())
        // Ana is user 1 because hers is the first row in a fresh database.
        val (first, second, third) = DatabaseHelper(activity).obtenerEmbeddingsPorUsuario(1)
        assertEquals(0f, FaceClassifier(activity).calculateDistance(first, third), 0.1f)
        // Horizontal against turned shares only the top half: cosine 0.5, so the distance is
        // sqrt(2 - 1) = 1.
        assertEquals(1f, FaceClassifier(activity).calculateDistance(first, second), 0.1f)
        assertEquals("Registrar Rostro", activity.button().text.toString())
        assertTrue(activity.button().isEnabled)
        assertEquals(Color.WHITE, activity.overlay<Paint>("paint").color)

        activity.register("")
        // Saving under an empty name stores nothing, since only Ana's three captures remain, but
        // the button is still reset.
        assertEquals(listOf(1, 2, 3), faceNums())
        assertEquals("Registrar Rostro", activity.button().text.toString())
        assertTrue(activity.button().isEnabled)
    }

    @Test
    fun recognizedFaceShowsItsNameAndLocksRecognitionForFourSeconds() {
        val activity = start()
        activity.register("Ana")
        activity.show(horizontal)
        assertEquals("Ana", activity.overlay<String?>("nombre"))
        assertFalse(activity.button().isEnabled)
        // Recognizing Ana disables the button at half opacity, and later frames are ignored while
        // the lock lasts.
        assertEquals(0.5f, activity.button().alpha)
        activity.show(vertical) // ignored while locked
        assertEquals("Ana", activity.overlay<String?>("nombre"))

        // Advancing the clock four seconds ends the lock and clears the name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.overlay<String?>("nombre"))
        activity.show(vertical)
        // The vertical stripes match none of Ana's captures.
        assertEquals("Desconocido", activity.overlay<String?>("nombre"))
        assertTrue(activity.button().isEnabled)
        assertEquals(1f, activity.button().alpha)

        activity.show(horizontal, rotation = 270) // front camera held upright
        // The 270 frame must be turned upright before it is matched for Ana to be found.
        assertEquals("Ana", activity.overlay<String?>("nombre"))
    }

    @Test
    fun usersRegisteredBeforeARestartAreRecognized() {
        start().register("Ana")
        // Ana's embeddings persist in the database file, so a second activity recognizes her
        // without registering again.
        val restarted = start()
        restarted.show(horizontal)
        assertEquals("Ana", restarted.overlay<String?>("nombre"))
    }

    @Test
    fun validarAccesoGrantsOnlyTheUsersOwnFace() {
        val activity = start()
        activity.register("Ana")
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            // Ana's own face with her id, another face with her id, then her face with id 2, which
            // has no embeddings. Only two verdict lines are expected, so the last call prints no
            // line starting with ACCESO.
            for ((face, id) in listOf(horizontal to 1, vertical to 1, horizontal to 2)) {
                val pixels = IntArray(32 * 32) { grey(face, it % 32, it / 32).let { v -> Color.rgb(v, v, v) } }
                activity.validarAcceso(Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888), id)
            }
        } finally {
            // Restoring System.out in finally keeps a failing call from leaving the console
            // captured.
            System.setOut(console)
        }
        val verdicts = out.toString().lines().filter { it.startsWith("ACCESO") }.map { it.substringBefore(":") }
        assertEquals(listOf("ACCESO CONCEDIDO", "ACCESO DENEGADO"), verdicts)
    }
}
