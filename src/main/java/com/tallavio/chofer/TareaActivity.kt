package com.tallavio.chofer

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.tallavio.chofer.databinding.ActivityTareaBinding

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vista de una tarea: a un toque de llamar, copiar la dirección
 * o abrir el mapa.
 */
class TareaActivity : AppCompatActivity() {

    companion object {
        const val ID = "tarea_id"
    }

    private lateinit var viewBinding: ActivityTareaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTareaBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.barra.setNavigationIcon(
            androidx.appcompat.R.drawable.abc_ic_ab_back_material
        )
        viewBinding.barra.setNavigationOnClickListener { finish() }

        // -1 is the value when the extra is missing.
        val id = intent.getIntExtra(ID, -1)
        val tarea = Tarea.porId(id)
        if (tarea == null) {
            // La tarea ya no está: avisar y salir en vez de mostrar una
            // pantalla vacía.
            Toast.makeText(this, "Esta tarea ya no está en su lista.",
                Toast.LENGTH_LONG).show()
            finish()
            return
        }
        pintar(tarea)
    }

    private fun pintar(t: Tarea) {
        viewBinding.barra.title = TareasAdapter.iconoTipo(t.tipo) + "  " + t.tipoTexto
        // An empty document gives a null subtitle, so no blank line appears under the title.
        viewBinding.barra.subtitle = t.documento.ifEmpty { null }

        viewBinding.atrasada.isVisible = t.atrasada
        if (t.atrasada) {
            // Decir contra qué día se atrasó, no un "ATRASADA" suelto.
            viewBinding.atrasada.text =
                "▲ ATRASADA · era del " + fechaBonita(t.fecha)
        }

        viewBinding.cliente.text = t.cliente
        // Si el contacto es el mismo cliente, no se repite el nombre.
        viewBinding.contacto.text = t.contacto
        viewBinding.contacto.isVisible =
            t.contacto.isNotEmpty() && t.contacto != t.cliente

        // Si no hay nota, la caja no se muestra.
        viewBinding.nota.text = "✎  " + t.nota
        viewBinding.nota.isVisible = t.nota.isNotBlank()

        if (t.tieneLugar) {
            viewBinding.direccion.text =
                listOf(t.direccion, t.zona).filter { it.isNotBlank() }.joinToString("\n")
            // Mantener presionada la dirección la copia al portapapeles.
            viewBinding.direccion.setOnLongClickListener {
                copiar("Dirección", t.lugar)
                true
            }
        } else {
            viewBinding.direccion.text =
                "▲ Sin dirección — pregunte a despacho"
        }
        viewBinding.telefono.text = t.telefono.ifBlank {
            "▲ Sin teléfono — pregunte a despacho"
        }
        if (!t.tieneLugar) {
            viewBinding.direccion.setTextColor(getColor(R.color.alerta))
        }
        if (t.telefono.isBlank()) {
            viewBinding.telefono.setTextColor(getColor(R.color.alerta))
        }

        viewBinding.cuando.text = buildString {
            // A task that is not late is shown as today; the time is appended only when present.
            append(if (t.atrasada) fechaBonita(t.fecha) else "Hoy")
            t.hora?.let { append(" · $it") }
        }

        // Documento y número de pedido, cada uno en su línea; sin
        // ninguno, la sección se oculta.
        val lineas = listOf(t.documento,
            if (t.pedido.isEmpty()) "" else "Pedido ${t.pedido}").filter { it.isNotEmpty() }
        viewBinding.documento.text = lineas.joinToString("\n")
        // The label and its text are shown or hidden together.
        viewBinding.eDocumento.isVisible = lineas.isNotEmpty()
        viewBinding.documento.isVisible = lineas.isNotEmpty()

        // Cada botón aparece solo si hay con qué usarlo — nada queda a
        // la vista para no hacer nada.
        viewBinding.llamar.isVisible = t.tieneTelefono
        viewBinding.whatsapp.isVisible = t.tieneTelefono
        viewBinding.mapa.isVisible = t.tieneLugar
        // The container appears if at least one of its buttons can be used.
        viewBinding.contactar.isVisible = t.tieneTelefono || t.tieneLugar

        viewBinding.llamar.setOnClickListener { abrir { t.llamar(this) } }
        viewBinding.whatsapp.setOnClickListener { abrir { t.whatsapp(this) } }
        viewBinding.mapa.setOnClickListener { abrir { t.comoLlegar(this) } }

        // Cerrar la tarea: hecha, o no se pudo con un motivo.
        viewBinding.hecho.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("¿Marcar como hecha?")
                .setMessage("${t.tipoTexto} · ${t.cliente}")
                .setPositiveButton("✓ Sí, hecha") { _, _ -> marcar(t, "hecha", null) }
                .setNegativeButton("No", null)
                .show()
        }
        viewBinding.noSePudo.setOnClickListener { pedirMotivo(t) }
    }

    /** El motivo se elige con un toque; "Otro…" abre el texto libre. */
    private fun pedirMotivo(t: Tarea) {
        val motivos = arrayOf(
            "Estaba cerrado",
            "No estaba la persona",
            "La dirección no es",
            "No quisieron recibirlo",
            "Otro…",
        )
        AlertDialog.Builder(this)
            .setTitle("¿Por qué no se pudo?")
            .setItems(motivos) { _, i ->
                if (i < motivos.size - 1) marcar(t, "no_se_pudo", motivos[i])
                else {
                    val campo = EditText(this).apply {
                        hint = "Escriba el motivo"
                        textSize = 18f
                    }
                    // 20 dp in pixels, e.g. 40 px at density 2.0, giving 40 px on the sides and 20
                    // px on top.
                    val margen = (20 * resources.displayMetrics.density).toInt()
                    AlertDialog.Builder(this)
                        .setTitle("¿Por qué no se pudo?")
                        .setView(FrameLayout(this).apply {
                            setPadding(margen, margen / 2, margen, 0)
                            addView(campo)
                        })
                        .setPositiveButton("Guardar") { _, _ ->
                            val motivo = campo.text.toString().trim()
                            // The positive button has already closed the dialog, so an empty
                            // reason means starting over from the list.
                            if (motivo.isEmpty()) {
                                Toast.makeText(this, "Escriba el motivo.",
                                    Toast.LENGTH_LONG).show()
                            } else marcar(t, "no_se_pudo", motivo)
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun marcar(t: Tarea, estado: String, motivo: String?) {
        // With no stored key there is nothing to send with, so the screen just closes. finish()
        // returns Unit, which lets it serve as the return value.
        val llave = Llave.llave ?: return finish()
        // Both buttons stay disabled while the request is in flight, so a second tap cannot send
        // the same closing twice.
        viewBinding.hecho.isEnabled = false
        viewBinding.noSePudo.isEnabled = false
        viewBinding.hecho.text = "Guardando…"
        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    Api.marcar(llave, t.id, estado, motivo)
                }
                when (r.codigo) {
                    // A 401 drops the stored key, so the next screen asks for the login again.
                    401 -> {
                        Llave.olvidar()
                        avisar("Este teléfono fue dado de baja. Entre de nuevo con su usuario.")
                        finish()
                    }
                    // Any of these codes means the task is no longer pending on the server. The
                    // stored list is trimmed and the screen closes in every case.
                    200, 404, 409 -> {
                        // 200 anotada / 404 ya no existe / 409 ya cerrada:
                        // en ninguno queda pendiente → sale de la lista.
                        quitarDeLaLista(t.id)
                        // Anotar la versión de tareas que trae la respuesta.
                        r.cuerpo.optString("version").takeIf { it.isNotEmpty() }
                            ?.let { Llave.tareasVersionBajada = it
                                Llave.versionTareas = it }
                        Toast.makeText(
                            this@TareaActivity,
                            if (r.codigo != 200) r.cuerpo.optString("mensaje",
                                "Esa tarea ya no está pendiente.")
                            else if (estado == "hecha") "✓ Tarea hecha"
                            else "Anotado: no se pudo",
                            Toast.LENGTH_LONG,
                        ).show()
                        finish()
                    }
                    else -> avisar(
                        r.cuerpo.optString("mensaje",
                            "Odoo respondió ${r.codigo}. Intente de nuevo.")
                    )
                }
            } catch (e: CancellationException) {
                // The screen went away (a rotation, say) with the request on its way: the server
                // may have saved it, and there is no screen left to tell.
                throw e
            } catch (_: Exception) {
                // Any other failure, including a malformed response, lands here and is reported as
                // not saved.
                avisar("Sin conexión: NO se guardó. Intente de nuevo cuando tenga señal.")
            } finally {
                // The finally block runs after every outcome. On the paths that called finish()
                // the buttons are left alone; on error paths they come back so the driver can
                // retry.
                if (!isFinishing) {
                    viewBinding.hecho.isEnabled = true
                    viewBinding.noSePudo.isEnabled = true
                    viewBinding.hecho.text = "✓  Hecho"
                }
            }
        }
    }

    /** Aviso en un diálogo que hay que confirmar. */
    private fun avisar(texto: String) {
        AlertDialog.Builder(this)
            .setMessage("▲  $texto")
            .setPositiveButton("Entendido", null)
            .show()
    }

    /** Saca la tarea de la lista guardada, para que volver atrás no
     *  muestre lo que acabó de cerrarse. */
    private fun quitarDeLaLista(id: Int) {
        // With no stored list there is nothing to trim. A parse failure below leaves the stored
        // list as it was.
        val json = Llave.tareasJson ?: return
        try {
            val o = JSONObject(json)
            val tareas = o.optJSONArray("tareas") ?: return
            val resto = JSONArray()
            for (i in 0 until tareas.length()) {
                val x = tareas.getJSONObject(i)
                // Entries without "id" read as 0 and are kept unless the closed id is 0.
                if (x.optInt("id") != id) resto.put(x)
            }
            o.put("tareas", resto)
            Llave.tareasJson = o.toString()
        } catch (_: Exception) { }
    }

    /** Un Intent que el teléfono no sabe manejar no debe tumbar la app:
     *  un aviso en claro en vez del cuadro de error del sistema. */
    private fun abrir(accion: () -> Unit) {
        try {
            // This also catches ActivityNotFoundException when no app handles the Intent.
            accion()
        } catch (_: Exception) {
            Toast.makeText(this, "Este teléfono no tiene una app para eso.",
                Toast.LENGTH_LONG).show()
        }
    }

    /** Copia al portapapeles y lo confirma. */
    private fun copiar(que: String, texto: String) {
        val portapapeles = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        portapapeles.setPrimaryClip(ClipData.newPlainText(que, texto))
        Toast.makeText(this, "$que copiada", Toast.LENGTH_SHORT).show()
    }

    private fun fechaBonita(iso: String): String = try {
        // The input is parsed with Locale.US so "yyyy-MM-dd" reads the same on any device. Text
        // that does not parse is shown as it came.
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)!!
        // The output has the weekday, the day number and the month name in Spanish.
        SimpleDateFormat("EEEE d 'de' MMMM", Locale("es", "VE")).format(d)
    } catch (_: Exception) { iso }
}
