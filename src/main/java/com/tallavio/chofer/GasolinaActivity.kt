/*
 * Records a fuel load: it reads the odometer and the litres, checks them, sends them with the
 * full-tank flag through Api.carga on the IO dispatcher, and shows the server's reply. The
 * guardada flag links the steps. After a successful save the form is hidden, the button reads
 * "Listo", and the next tap closes the screen instead of sending again. Input errors appear on the
 * input boxes. Server and connection errors appear in the banner through error().
 */
package com.tallavio.chofer

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tallavio.chofer.databinding.ActivityGasolinaBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * La carga de gasolina: kilometraje, litros y "tanque lleno".
 *
 * Si la llamada falla, se avisa que la carga NO se guardó.
 */
class GasolinaActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGasolinaBinding

    /**
     * Set to true only by a 200 reply. It changes what the button does and stops finally from
     * restoring its "Guardar" text.
     */
    private var guardada = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGasolinaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.barra.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        binding.barra.setNavigationOnClickListener { finish() }

        binding.guardar.setOnClickListener {
            if (guardada) finish() else guardar()
        }
        binding.km.requestFocus()
    }

    private fun guardar() {
        // With no stored key there is nothing to send with, so the screen just closes.
        val llave = Llave.llave ?: run { finish(); return }

        // Errors from the previous attempt are cleared before the new input is checked.
        binding.cajaKm.error = null
        binding.cajaLitros.error = null
        binding.error.visibility = View.GONE

        // El punto se toma como separador de miles en el kilometraje
        val km = binding.km.text.toString()
            .replace(".", "").replace(",", ".").toDoubleOrNull()
        // For example, km "12.345,6" becomes 12345.6 and "123.5" becomes 1235. Litros keeps its
        // dot, so "40.5" and "40,5" both give 40.5.
        val litros = binding.litros.text.toString()
            .replace(",", ".").toDoubleOrNull()

        // Kilometraje is checked first and returns early, so only one box shows an error at a
        // time.
        if (km == null || km <= 0) {
            binding.cajaKm.error = "Escriba el kilometraje"
            return
        }
        if (litros == null || litros <= 0) {
            binding.cajaLitros.error = "Escriba los litros"
            return
        }

        // The button stays disabled while the request runs and is enabled again in finally.
        binding.guardar.isEnabled = false
        binding.guardar.text = "Guardando…"

        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    Api.carga(llave, km, litros, binding.lleno.isChecked)
                }
                val c = r.cuerpo

                when (r.codigo) {
                    200 -> {
                        val lineas = mutableListOf<String>()
                        lineas += "✓ Carga guardada en ${c.optString("vehiculo")}"

                        // A missing rendimiento_kml defaults to 0.0 and is skipped. The es-VE
                        // locale prints a decimal comma, so 12.34 becomes "12,3".
                        val rend = c.optDouble("rendimiento_kml", 0.0)
                        if (rend > 0) lineas += "Rinde " + "%.1f".format(
                            Locale("es", "VE"), rend
                        ) + " km por litro"

                        val estado = c.optString("estado")
                        // Only these three states add the tank line. Any other state shows the
                        // server's nota, if it has one.
                        if (estado == "bien" || estado == "cerca" || estado == "reserva") {
                            lineas += "Gasolina: ${c.optString("estado_texto")} " +
                                "(unos ${c.optInt("km_hasta_reserva")} km hasta la reserva)"
                        } else {
                            c.optString("nota").takeIf { it.isNotEmpty() }?.let { lineas += it }
                        }

                        binding.resultadoTexto.text = lineas.joinToString("\n")
                        binding.resultado.visibility = View.VISIBLE
                        binding.ficha.visibility = View.GONE

                        guardada = true
                        binding.guardar.text = "Listo"
                    }

                    401 -> {
                        Llave.olvidar()
                        // This calls the class's own error(), which takes precedence over Kotlin's
                        // top-level error(). It shows the message in the banner rather than
                        // throwing.
                        error("Este teléfono fue dado de baja. Entre de nuevo con su usuario.")
                    }

                    else -> {
                        error(c.optString("mensaje",
                            "Odoo respondió ${r.codigo}. Intente de nuevo."))
                    }
                }
            } catch (e: Exception) {
                // Cualquier falla de la llamada: se avisa que la carga no quedó guardada.
                error("Sin conexión: la carga NO se guardó. Intente de nuevo " +
                    "cuando tenga señal.")
            } finally {
                binding.guardar.isEnabled = true
                // After a success the button keeps the text "Listo".
                if (!guardada) binding.guardar.text = "Guardar"
            }
        }
    }

    private fun error(texto: String) {
        binding.error.text = "▲  $texto"
        binding.error.visibility = View.VISIBLE
    }
}
