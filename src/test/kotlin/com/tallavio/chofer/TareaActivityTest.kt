/*
 * Drives TareaActivity under Robolectric against the Odoo test server, using the task list that
 * antes downloads into Llave.tareasJson. Each test opens one task by id, then checks the rendered
 * fields, the intents its buttons start, or the confirm and reason dialogs. On the save paths, a
 * test clicks through the dialog and uses esperar to wait until the screen finishes. It then reads
 * the server's task records and the list left in Llave, to see that the task was sent and dropped
 * locally. Failure cases cover a missing task, a task already closed on the server, no connection,
 * a revoked key and closing the screen mid-request.
 */
package com.tallavio.chofer

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.tallavio.chofer.Prueba.esperar
import com.tallavio.chofer.Prueba.texto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.job
import stubs.Odoo

@RunWith(RobolectricTestRunner::class)
class TareaActivityTest {
    /**
     * Replaced in the middle of the offline test, so it can't be fixed once in antes.
     */
    private lateinit var odoo: Odoo

    /** Logs in and stores the driver's list, as MainActivity does. */
    @Before fun antes() {
        odoo = Prueba.odoo()
        // The list is stored as the raw response body, which is the form the activity reads its
        // task from.
        Llave.tareasJson = Api.tareas(Prueba.entrar()).cuerpo.toString()
    }

    /**
     * The id goes in as the TareaActivity.ID extra, and setup runs create through resume so the
     * views are filled in.
     */
    private fun abrir(id: Int) =
        Robolectric.buildActivity(TareaActivity::class.java, Intent().putExtra(TareaActivity.ID, id)).setup().get()

    /**
     * Returns the latest dialog shown anywhere, so each call must come after the click that opens
     * the dialog wanted.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns the ids of the tasks still in the stored list, in stored order.
     */
    private fun quedan() = Tarea.guardadas().map { it.id }

    @Test
    fun muestraLaTareaYSusAcciones() {
        // In the server's data, task 1 has every field set and is on time.
        val act = abrir(1)
        val v = act.window.decorView
        assertEquals("📦  Entrega", act.supportActionBarTitle())
        assertEquals("Papelería El Sol", texto(v, R.id.cliente))
        assertEquals("María Rojas", texto(v, R.id.contacto))
        assertEquals("Av. Bolívar, local 4\nCentro", texto(v, R.id.direccion))
        assertEquals("Hoy · 10:30", texto(v, R.id.cuando))
        assertEquals("FAC-0112\nPedido S00451", texto(v, R.id.documento))
        assertEquals("✎  Entregar por la puerta de atrás", texto(v, R.id.nota))
        assertFalse(v.findViewById<View>(R.id.atrasada).visibility == View.VISIBLE)

        v.findViewById<View>(R.id.llamar).performClick()
        // The tel: link keeps the number URL-encoded. WhatsApp gets digits only: 0412-555 12 34
        // becomes 584125551234, with the separators dropped and the leading 0 replaced by 58.
        assertEquals("tel:0412-555%2012%2034", shadowOf(act).nextStartedActivity.dataString)
        v.findViewById<View>(R.id.whatsapp).performClick()
        assertEquals("https://wa.me/584125551234", shadowOf(act).nextStartedActivity.dataString)
        v.findViewById<View>(R.id.mapa).performClick()
        // The map query joins address and zone with a comma, which is the same text a long press
        // copies.
        assertEquals("geo:0,0?q=Av.%20Bol%C3%ADvar%2C%20local%204%2C%20Centro", shadowOf(act).nextStartedActivity.dataString)
        v.findViewById<View>(R.id.direccion).performLongClick()
        val clip = act.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Av. Bolívar, local 4, Centro", clip.getItemAt(0).text)
    }

    @Test
    fun tareaAtrasadaSinTelefono() {
        // Task 3 is late and has no phone, so the call button is hidden while the map button
        // stays.
        val v = abrir(3).window.decorView
        assertTrue(texto(v, R.id.atrasada).startsWith("▲ ATRASADA · era del "))
        assertEquals("▲ Sin teléfono — pregunte a despacho", texto(v, R.id.telefono))
        assertFalse(v.findViewById<View>(R.id.llamar).visibility == View.VISIBLE)
        assertTrue(v.findViewById<View>(R.id.mapa).visibility == View.VISIBLE)
        assertFalse(v.findViewById<View>(R.id.eDocumento).visibility == View.VISIBLE)
    }

    @Test
    fun unaTareaQueYaNoEstaCierraLaPantalla() {
        // Id 99 is not in the stored list, so the screen shows a toast and finishes.
        val act = abrir(99)
        assertEquals("Esta tarea ya no está en su lista.", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }

    @Test
    fun hechaConConfirmacion() {
        val act = abrir(1)
        act.findViewById<View>(R.id.hecho).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save runs off the main thread, and esperar pumps the looper until the activity
        // finishes.
        esperar { act.isFinishing }
        assertEquals("✓ Tarea hecha", ShadowToast.getTextOfLatestToast())
        // After the save, the server marks the first task hecha, the stored list loses id 1, and
        // both version fields read v2.
        assertEquals("hecha", odoo.tareas[0].getString("estado"))
        assertEquals(listOf(2, 3, 4), quedan())
        assertEquals("v2", Llave.versionTareas)
        assertEquals("v2", Llave.tareasVersionBajada)
    }

    @Test
    fun noSePudoConMotivo() {
        val act = abrir(2)
        act.findViewById<View>(R.id.noSePudo).performClick()
        // Position 1 is the second reason in the list, and the test expects it to be sent as "No
        // estaba la persona".
        dialogo().listView.performItemClick(null, 1, 1)
        esperar { act.isFinishing }
        assertEquals("Anotado: no se pudo", ShadowToast.getTextOfLatestToast())
        assertEquals("No estaba la persona", odoo.tareas[1].getString("motivo"))
    }

    @Test
    fun otroMotivoVacioSePide() {
        val act = abrir(2)
        // Picks position 4, which is expected to open a text dialog, then types the reason and
        // confirms. esperar { true } just drains the main looper once between steps.
        fun otro(motivo: String) {
            act.findViewById<View>(R.id.noSePudo).performClick()
            dialogo().listView.performItemClick(null, 4, 4)
            esperar { true }
            campo(dialogo().window!!.decorView)!!.setText(motivo)
            dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            esperar { true }
        }
        // A reason made only of spaces counts as empty, so the screen stays open and asks again.
        otro("  ")
        assertEquals("Escriba el motivo.", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        otro("Llovía mucho")
        esperar { act.isFinishing }
        assertEquals("Llovía mucho", odoo.tareas[1].getString("motivo"))
    }

    /**
     * Searches depth-first for the first EditText under v, so the field is found without knowing
     * its id.
     */
    private fun campo(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }

    @Test
    fun cerradaEnOdooSaleIgualDeLaLista() {
        // The task is closed on the server before the driver confirms. The answer still removes it
        // from the local list.
        odoo.tareas[0].put("estado", "hecha")
        val act = abrir(1)
        act.findViewById<View>(R.id.hecho).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { act.isFinishing }
        assertEquals("Esa tarea ya estaba cerrada.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(2, 3, 4), quedan())
    }

    @Test
    fun pantallaCerradaConElPedidoEnCaminoNoDiceQueNoSeGuardo() {
        // The controller is kept so the test can drive the lifecycle by hand.
        val c = Robolectric.buildActivity(TareaActivity::class.java, Intent().putExtra(TareaActivity.ID, 1)).setup()
        val act = c.get()
        act.findViewById<View>(R.id.hecho).performClick()
        val confirmar = dialogo()
        confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One task at a time, up to the one that sends the request.
        while (texto(act.window.decorView, R.id.hecho) != "Guardando…") shadowOf(Looper.getMainLooper()).runOneTask()
        c.pause().stop().destroy()                       // as a rotation does
        // Waits for the activity's coroutine scope, which destroy cancels, to finish.
        esperar { act.lifecycleScope.coroutineContext.job.isCompleted }
        // No new dialog appears after the destroy, so the cancelled request showed no failure
        // message.
        assertSame(confirmar, ShadowDialog.getLatestDialog())
    }

    @Test
    fun sinConexionSeQuedaParaReintentarY401OlvidaLaLlave() {
        // With the server down, the save fails but the screen stays open. The button comes back
        // enabled with its label, and the task stays in the list for a retry.
        odoo.parar()
        val act = abrir(1)
        act.findViewById<View>(R.id.hecho).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { act.findViewById<View>(R.id.hecho).isEnabled }
        assertFalse(act.isFinishing)
        assertEquals("✓  Hecho", texto(act.window.decorView, R.id.hecho))
        assertEquals(listOf(1, 2, 3, 4), quedan())

        // A fresh server gets a key it doesn't know. Its rejection must close the screen and clear
        // the stored key.
        odoo = Prueba.odoo()
        Llave.llave = "revocada"
        // A stored list holding only id 1 is enough for the screen to open that task.
        Llave.tareasJson = JSONObject().put("tareas", org.json.JSONArray().put(JSONObject().put("id", 1))).toString()
        val otra = abrir(1)
        otra.findViewById<View>(R.id.hecho).performClick()
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperar { otra.isFinishing }
        assertFalse(Llave.tieneLlave)
    }

    private fun TareaActivity.supportActionBarTitle() =
        findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.barra).title.toString()
}
