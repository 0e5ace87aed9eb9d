package com.tallavio.chofer

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.tallavio.chofer.databinding.ActivityPuestaBinding

/** Guía para poner la app en su sitio antes de usarla. */
class PuestaActivity : AppCompatActivity() {

    /**
     * Set in onCreate; nothing reads it before setContentView.
     */
    private lateinit var b: ActivityPuestaBinding

    // Paso 1: permisos "normales" (ubicación precisa + avisos).
    private val pedirUbicacion: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        if (permisos[Manifest.permission.ACCESS_FINE_LOCATION] == true) siguiente()
        else mensaje("Sin permiso de ubicación la app no puede mandar dónde está. Dele «Permitir» o actívelo en Ajustes › Apps › Tallavio › Permisos.")
    }

    // Paso 2: ubicación «todo el tiempo», pedida aparte.
    private val pedirSegundoPlano: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) siguiente()
        else mensaje("Falta elegir «Permitir todo el tiempo» en Ubicación: sin eso no manda con la app cerrada.")
    }

    // Paso 4: los avisos, si se negaron en el paso 1; antes de Android 13 sólo se activan en Ajustes.
    private val pedirAvisos: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) siguiente()
        else mensaje("Sin notificaciones no ve los avisos del turno. Actívelas en Ajustes › Apps › Tallavio › Notificaciones.")
    }

    /**
     * All launchers are registered as fields, so they exist before the activity is started, which
     * registerForActivityResult requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPuestaBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.barra.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        b.barra.setNavigationOnClickListener { finish() }
        // Si ya no falta nada, el botón da el último paso y cierra la pantalla.
        b.arreglar.setOnClickListener { if (Permisos.falta(this) == null) { siguiente(); finish() } else siguiente() }
    }

    override fun onResume() {
        super.onResume()
        // The user may come back from Settings or a permission dialog, so every return to the
        // screen redraws the rows.
        pintar() // vuelve a leer el estado de los permisos
    }

    /** Pinta las casillas con el estado real de cada permiso. */
    private fun pintar() {
        // Example: ok=false, "Ubicación" gives "▲  Ubicación — falta".
        fun fila(ok: Boolean, texto: String) =
            (if (ok) "✓  " else "▲  ") + texto + (if (ok) "" else " — falta")
        b.pUbicacion.text = fila(Permisos.tiene(this, Manifest.permission.ACCESS_FINE_LOCATION), "Ubicación")
        b.pSiempre.text = fila(Permisos.ubicacionSiempre(this), "Ubicación «Permitir todo el tiempo»")
        b.pAvisos.text = fila(Permisos.avisos(this), "Notificaciones")
        b.pBateria.text = fila(Permisos.sinAhorroBateria(this), "Sin ahorro de batería para la app")
        val falta = Permisos.falta(this)
        b.arreglar.text = if (falta == null) "✓ Todo listo" else "Dar los permisos que faltan"
    }

    /** Avanza al siguiente permiso que falte, uno por uno. */
    private fun siguiente() {
        // Clears the previous step's message; a blank text hides the view.
        mensaje("")
        when {
            // Order matters: background location can only be asked for after foreground location
            // is granted, so precise location always comes first.
            !Permisos.tiene(this, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                val lista = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
                // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions
                // would not show it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lista.add(Manifest.permission.POST_NOTIFICATIONS)
                pedirUbicacion.launch(lista.toTypedArray())
            }
            !Permisos.ubicacionSiempre(this) -> {
                mensaje("En la pantalla que se abre, elija «Permitir todo el tiempo».")
                pedirSegundoPlano.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            // Only reached once both location permissions are held.
            !Permisos.sinAhorroBateria(this) -> Permisos.quitarAhorroBateria(this)
            !Permisos.avisos(this) -> pedirAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
            else -> {
                // Todo listo: se borra dormidoHasta y se programa la vigilancia.
                Llave.dormidoHasta = 0L
                Despertador.programarVigilancia(this)
                Despertador.arrancarSiToca(this)
                pintar()
            }
        }
        // The launchers answer asynchronously, so this paints the state before any result; each
        // granted result calls siguiente again to continue the chain.
        pintar()
    }

    private fun mensaje(texto: String) {
        b.mensaje.text = texto
        b.mensaje.visibility = if (texto.isBlank()) View.GONE else View.VISIBLE
    }
}
