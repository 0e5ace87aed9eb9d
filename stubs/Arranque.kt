// The start command (not a test): Robolectric stands in for the phone and starts the app as
// Android does, the Application that the manifest names (ChoferApp) and then its launcher activity
// (MainActivity), against the stand-in that `mvn -Pstubs test-compile exec:java@stand-in` serves.
// It saves what the screen shows in target/pantalla.png (Robolectric's native graphics); given
// -Dusuario=... -Dclave=..., it logs in as a driver would and saves target/pantalla-entrar.png.
//
//   mvn -Pstubs test -Dtest=Arranque [-Dusuario=ana -Dclave=ana123]
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tallavio.chofer.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Arranque {

    @Test
    fun arrancar() {
        Dispositivo.preparar()
        val app = RuntimeEnvironment.getApplication()
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzar.component!!.className) as Class<Activity>
        val pantalla = Robolectric.buildActivity(clase, lanzar).setup()
        val act = pantalla.get()
        esperar(3) { false }
        foto(act, "pantalla.png")

        val usuario = System.getProperty("usuario") ?: return
        act.findViewById<EditText>(R.id.usuario).setText(usuario)
        act.findViewById<EditText>(R.id.clave).setText(System.getProperty("clave", ""))
        act.findViewById<View>(R.id.entrar).performClick()
        esperar(15) { act.findViewById<View>(R.id.entrar).isEnabled }
        println(act.findViewById<TextView>(R.id.mensajeEntrar).text)
        // The driver comes back from the permission screen that the login opened.
        pantalla.pause().resume()
        esperar(5) { act.findViewById<TextView>(R.id.actualizado).text.startsWith("Tareas actualizadas") }
        foto(act, "pantalla-entrar.png")
    }

    /** Runs the main looper for up to [segundos], until [listo]. */
    private fun esperar(segundos: Int, listo: () -> Boolean) {
        val hasta = System.currentTimeMillis() + segundos * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (!listo() && System.currentTimeMillis() < hasta)
    }

    private fun foto(act: Activity, nombre: String) {
        val v = act.window.decorView
        val imagen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(imagen))
        val archivo = File("target", nombre)
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en $archivo")
    }
}
