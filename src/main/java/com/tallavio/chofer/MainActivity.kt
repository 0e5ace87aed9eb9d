/*
 * Main screen: it shows a login panel or the shift panel, the driver's task list, and a banner or
 * full-screen block when a new app version exists. onCreate wires the bar menu, the list, the
 * buttons and the version controls, then runs pintar, pintarTareas, bajarTareas and revisarVersion
 * every time the activity reaches RESUMED. Network work runs in lifecycleScope coroutines that
 * switch to Dispatchers.IO and come back to the main thread to paint. The flags ocupado,
 * bajandoTareas and bajandoApk keep each kind of request from overlapping itself. Shared values in
 * Llave and Actualizacion decide what each paint method shows.
 */
package com.tallavio.chofer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.tallavio.chofer.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var adaptador: TareasAdapter
    /**
     * One guard serves both entrar and abrirTurno, so neither can start while the other is
     * running. franja also reads it to disable its action button.
     */
    private var ocupado = false               // entrando o abriendo un turno
    /**
     * Set before a task download is launched and cleared in its finally block, so only one
     * download runs at a time.
     */
    private var bajandoTareas = false         // hay una bajada de tareas en curso

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ── barra ───────────────────────────────────────────────────────────
        binding.barra.inflateMenu(R.menu.principal)
        // The version item is the only one pintar keeps visible when there is no key, so its title
        // is set here once.
        binding.barra.menu.findItem(R.id.m_version).title = "Versión ${BuildConfig.VERSION_NAME}"
        binding.barra.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.m_salir     -> confirmarSalir()
                R.id.m_gasolina  -> startActivity(Intent(this, GasolinaActivity::class.java))
                R.id.m_actualizar -> bajarTareas(forzar = true)
                R.id.m_puesta    -> startActivity(Intent(this, PuestaActivity::class.java))
                // Busca una versión nueva y cuenta lo que encontró.
                R.id.m_buscar_version -> buscarVersion()
            }
            // Returns true for every item, including ids not listed above, so the click always
            // counts as handled.
            true
        }

        // ── lista de tareas ────────────────────────────────────────────────
        adaptador = TareasAdapter { tarea ->
            startActivity(
                Intent(this, TareaActivity::class.java).putExtra(TareaActivity.ID, tarea.id)
            )
        }
        binding.lista.layoutManager = LinearLayoutManager(this)
        binding.lista.adapter = adaptador
        binding.refrescar.setColorSchemeColors(ContextCompat.getColor(this, R.color.marca))
        // A pull on the list always forces a download and skips the freshness check in
        // bajarTareas.
        binding.refrescar.setOnRefreshListener { bajarTareas(forzar = true) }

        binding.entrar.setOnClickListener { entrar() }

        // ── versión: el aviso amable, y el bloqueo si la nueva es obligatoria.
        // Los dos botones hacen lo mismo.
        version = Actualizacion.guardada(this)
        // Both buttons go through actualizar, so its bajandoApk guard covers a tap on either one.
        binding.actualizarVersion.setOnClickListener { actualizar() }
        binding.actualizarBloqueo.setOnClickListener { actualizar() }
        binding.cerrarVersion.setOnClickListener {
            Actualizacion.cerradoEnEsteArranque = true
            pintarVersion()
        }
        // version was assigned just above, so a known new or mandatory version can show before the
        // asynchronous check in revisarVersion ends.
        pintarVersion()

        // Cada vez que vuelve a primer plano: se repinta, se baja la lista si
        // hace falta y se revisa la versión.
        lifecycleScope.launch {
            // The block runs again on every return to RESUMED. The coroutines the four calls
            // launch go to lifecycleScope, so they keep running after a pause until the activity
            // is destroyed.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pintar()
                pintarTareas()
                // Called without forzar, so a fresh cached list is not downloaded again.
                bajarTareas()
                revisarVersion()
            }
        }
    }

    private var version: Actualizacion.Info? = null
    private var bajandoApk = false
    /**
     * When non-null it replaces the banner text and the block button label, for example "Bajando…
     * 40%".
     */
    internal var progresoApk: String? = null   // texto del progreso, si está bajando
    // Se fue a la pantalla del permiso de instalar y hay que seguir al volver.
    private var esperandoPermisoInstalar = false

    /**
     * This runs on each resume, so it is also where an update continues after the driver comes
     * back from the install-permission screen.
     */
    private fun revisarVersion() {
        // ¿Volvió del permiso de instalar? La actualización sigue sola.
        if (esperandoPermisoInstalar && Actualizacion.puedeInstalar(this)) {
            esperandoPermisoInstalar = false
            actualizar()
        }
        lifecycleScope.launch {
            // Si la nueva es obligatoria se pregunta más seguido.
            val intervalo = if (version?.obligatoria == true) 5L * 60_000 else 6 * 3_600_000L
            // A null result hides both the banner and the block at the next pintarVersion, because
            // both visibilities depend on v being non-null.
            version = withContext(Dispatchers.IO) { Actualizacion.consultar(this@MainActivity, intervalo) }
            pintarVersion()
        }
    }

    /** Pregunta ya por una versión nueva y avisa con un Toast lo que encontró. */
    private fun buscarVersion() {
        lifecycleScope.launch {
            val hallada = withContext(Dispatchers.IO) { Actualizacion.consultar(this@MainActivity, forzar = true) }
            version = hallada
            // Resets the dismissal, so a banner the driver closed earlier shows again after a
            // manual check.
            Actualizacion.cerradoEnEsteArranque = false
            pintarVersion()
            Toast.makeText(this@MainActivity, when {
                hallada == null    -> "▲ No se pudo preguntar. Revise la señal."
                hallada.hayNueva   -> "⬆ Hay una versión nueva: la ${hallada.version}."
                else               -> "✓ Tiene la última versión (${BuildConfig.VERSION_NAME})."
            }, Toast.LENGTH_LONG).show()
        }
    }

    /** Obligatoria tiene precedencia: si hay que actualizar para poder seguir,
     *  el aviso amable sobra. */
    internal fun pintarVersion() {
        val v = version
        val bloquear = v?.obligatoria == true
        binding.bloqueoVersion.visibility = if (bloquear) View.VISIBLE else View.GONE
        // Example: hayNueva true, obligatoria false and not dismissed shows the banner. With
        // obligatoria true only the block shows, whatever hayNueva is.
        val mostrar = v?.hayNueva == true && !bloquear && !Actualizacion.cerradoEnEsteArranque
        binding.franjaVersion.visibility = if (mostrar) View.VISIBLE else View.GONE
        // Visibilities are set before this return, so with no version both views are hidden and
        // their texts are left alone.
        if (v == null) return
        binding.textoVersion.text = progresoApk ?: "⬆  Hay una versión nueva (${v.version})"
        // Both buttons stay disabled while an APK download runs, which keeps a second download
        // from starting.
        binding.actualizarVersion.isEnabled = !bajandoApk
        binding.actualizarBloqueo.isEnabled = !bajandoApk
        binding.actualizarBloqueo.text = if (bajandoApk) progresoApk ?: "Bajando…"
                                         else "⬆  Actualizar ahora"
        binding.tituloBloqueo.text = "Hay que actualizar a la ${v.version}"
        binding.notasBloqueo.text = v.notas
        binding.notasBloqueo.visibility = if (v.notas.isBlank()) View.GONE else View.VISIBLE
    }

    /** Con el bloqueo a la vista el mensaje va en el bloqueo; si no, en un diálogo. */
    private fun mensajeVersion(texto: String) {
        // Routing by visibility means an error shows on the block if the block is up, or else in a
        // dialog. A blank text clears the block's message, and with no block it does nothing.
        if (binding.bloqueoVersion.visibility == View.VISIBLE) {
            binding.mensajeBloqueo.text = texto
            binding.mensajeBloqueo.visibility = if (texto.isBlank()) View.GONE else View.VISIBLE
        } else if (texto.isNotBlank()) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(texto).setPositiveButton("Entendido", null).show()
        }
    }

    private fun actualizar() {
        // Needs a known version. The bajandoApk check stops a second tap from starting another
        // download.
        val v = version ?: return
        if (bajandoApk) return
        // Sin el permiso de instalar se abre la pantalla del permiso y se espera
        // a que vuelva (revisarVersion sigue la actualización).
        if (!Actualizacion.puedeInstalar(this)) {
            // revisarVersion checks this flag on the next resume and calls actualizar again once
            // installing is allowed.
            esperandoPermisoInstalar = true
            mensajeVersion("En la pantalla que se abre, active «Permitir de esta fuente» y vuelva atrás: la actualización sigue sola.")
            // Any exception while opening the permission screen is dropped. The flag stays set,
            // and the driver still sees the message.
            try { Actualizacion.pedirPermisoInstalar(this) } catch (_: Exception) { }
            return
        }
        // The state is set before the coroutine starts, so the buttons are disabled and the
        // progress text shows right away. The empty message clears an earlier error.
        bajandoApk = true
        progresoApk = "Bajando la versión ${v.version}…"
        mensajeVersion("")
        pintarVersion()
        lifecycleScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    // The callback receives a percentage and can run many times. Each call
                    // replaces progresoApk and posts a repaint.
                    Actualizacion.bajar(this@MainActivity, v) { por ->
                        progresoApk = "Bajando… ${por}%"
                        // The callback runs on the IO thread; the views are painted on the main one.
                        runOnUiThread { pintarVersion() }
                    }
                }
                // Cleared before the install starts, so the next paint no longer shows download
                // progress.
                progresoApk = null
                Actualizacion.instalar(this@MainActivity, apk)
            } catch (e: CancellationException) {
                throw e   // the screen went away: no dialog on it, and the download was not what failed
            } catch (e: Exception) {
                progresoApk = null
                mensajeVersion("▲ No se pudo bajar la actualización. Revise la señal e intente de nuevo.")
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are always
                // enabled again.
                bajandoApk = false
                pintarVersion()
            }
        }
    }

    // ── entrar con usuario y clave ──────────────────────────────────────────
    private fun entrar() {
        // The user name is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        val usuario = binding.usuario.text.toString().trim()
        val clave = binding.clave.text.toString()
        if (usuario.isEmpty() || clave.isEmpty()) {
            mensajeEntrar("Escriba su usuario y su clave.")
            return
        }
        // The empty-field check comes first, so its message shows even while a request is running.
        if (ocupado) return
        ocupado = true
        binding.entrar.isEnabled = false
        mensajeEntrar("Entrando…")

        lifecycleScope.launch {
            try {
                // Api.entrar is called with the device model as the third argument. Its result is
                // split into the key and the driver's name.
                val (llave, nombre) =
                    withContext(Dispatchers.IO) { Api.entrar(usuario, clave, android.os.Build.MODEL) }
                Llave.llave = llave
                Llave.chofer = nombre
                Llave.ultimoError = null
                Llave.tareasJson = null          // lista nueva: no mezclar dos choferes
                binding.clave.setText("")        // la clave no se queda en pantalla
                mensajeEntrar("")
                // If a permission is still missing, PuestaActivity takes over. Otherwise the same
                // scheduling it would run at the end is run here.
                if (Permisos.falta(this@MainActivity) != null) {
                    startActivity(Intent(this@MainActivity, PuestaActivity::class.java))
                } else {
                    // Nada falta: el mismo último paso que da PuestaActivity.
                    Despertador.programarVigilancia(this@MainActivity)
                    Despertador.arrancarSiToca(this@MainActivity)
                }
            } catch (e: Api.ErrorEntrada) {
                // El mensaje de Odoo al chofer tal cual.
                mensajeEntrar(e.message ?: "No se pudo entrar")
            } catch (e: Exception) {
                mensajeEntrar("Sin conexión con Odoo. Revise los datos móviles e intente de nuevo.")
            } finally {
                // Whatever the outcome, the button is enabled again and pintar shows the login or
                // shift panel to match the key.
                ocupado = false
                binding.entrar.isEnabled = true
                pintar()
            }
        }
    }

    // ── abrir turno fuera de horario ────────────────────────────────────────
    private fun abrirTurno() {
        // Needs a stored key and shares the ocupado guard with entrar.
        val llave = Llave.llave ?: return
        if (ocupado) return
        ocupado = true
        mensaje("Abriendo un turno fuera de horario…")

        lifecycleScope.launch {
            try {
                val respuesta = withContext(Dispatchers.IO) { Api.turno(llave, "abrir") }
                when (respuesta.codigo) {
                    // On success it marks the shift open, clears dormidoHasta so the out-of-hours
                    // state cannot show, stores the parsed automatic close time and starts
                    // TurnoService in the foreground.
                    200 -> {
                        Llave.turnoAbierto = true
                        Llave.dormidoHasta = 0L
                        Llave.cierreAutomatico = Api.fechaOdoo(respuesta.cuerpo.optString("cierre_automatico"))
                        Llave.ultimoError = null
                        ContextCompat.startForegroundService(
                            this@MainActivity, Intent(this@MainActivity, TurnoService::class.java))
                        mensaje("")
                    }
                    // A 401 makes this phone forget its key, the same handling as in bajarTareas.
                    401 -> {
                        Llave.olvidar()
                        mensaje("Este teléfono fue dado de baja. Entre de nuevo.")
                    }
                    else -> mensaje("Odoo respondió ${respuesta.codigo}. Intente de nuevo.")
                }
            } catch (e: Exception) {
                mensaje("Sin conexión: el turno no se abrió. Intente de nuevo.")
            } finally {
                ocupado = false
                // pintar runs after ocupado is cleared, so the franja button is enabled again.
                pintar()
            }
        }
    }

    // ── salir ───────────────────────────────────────────────────────────────
    private fun confirmarSalir() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("¿Cambiar de usuario?")
            .setMessage("Se deja de mandar la ubicación y hay que volver a entrar con usuario y clave.")
            .setPositiveButton("Sí, salir") { _, _ -> salir() }
            .setNegativeButton("No", null)
            .show()
    }

    private fun salir() {
        // Con el servicio corriendo, él sube lo pendiente y luego olvida la llave.
        Despertador.cancelar(this)
        // With the service running, the key is not forgotten here. The "salir" action is handed to
        // the service, and this screen only shows a message.
        if (TurnoService.corriendo) {
            mensaje("Subiendo lo pendiente y saliendo…")
            startService(Intent(this, TurnoService::class.java).setAction("salir"))
        } else {
            Llave.olvidar()
            pintar()
        }
    }

    // ── lista de tareas ─────────────────────────────────────────────────────
    private fun bajarTareas(forzar: Boolean = false) {
        val llave = Llave.llave
        // A forced call that cannot run still stops the pull-to-refresh spinner the gesture turned
        // on.
        if (llave == null || bajandoTareas) { if (forzar) binding.refrescar.isRefreshing = false; return }

        if (!forzar) {
            // Example: the last attempt was 2 minutes ago (120000 ms, under the 180000 ms limit),
            // the version has not moved and a list is cached, so no download happens. If
            // tareasJson is null the download runs no matter how recent the attempt was.
            val frio = System.currentTimeMillis() - Llave.tareasBajadas > 3 * 60_000L
            val movio = Llave.versionTareas != null &&
                Llave.versionTareas != Llave.tareasVersionBajada
            if (!frio && !movio && Llave.tareasJson != null) return   // ya tengo lista fresca
        }

        bajandoTareas = true
        if (forzar) binding.refrescar.isRefreshing = true

        lifecycleScope.launch {
            var sinConexion = false
            try {
                val respuesta = withContext(Dispatchers.IO) { Api.tareas(llave) }
                when (respuesta.codigo) {
                    200 -> {
                        Llave.tareasJson = respuesta.cuerpo.toString()
                        Llave.tareasVersionBajada = respuesta.cuerpo.optString("version")
                        // Both version fields end up equal, so movio stays false until
                        // versionTareas changes somewhere else.
                        Llave.versionTareas = Llave.tareasVersionBajada
                        Llave.tareasActualizadas = System.currentTimeMillis()
                    }
                    401 -> {
                        Llave.olvidar()
                        mensaje("Este teléfono fue dado de baja. Entre de nuevo.")
                        pintar()
                    }
                    else -> sinConexion = true
                }
                if (sinConexion && forzar)
                    mensaje("Sin conexión: se ve la última lista que bajó.")
            } catch (e: Exception) {
                if (forzar) mensaje("Sin conexión: se ve la última lista que bajó.")
            } finally {
                // tareasBajadas marks every attempt, even a failed one, and drives the 3-minute
                // check. tareasActualizadas changes only on success and is the time shown to the
                // driver.
                Llave.tareasBajadas = System.currentTimeMillis()
                bajandoTareas = false
                binding.refrescar.isRefreshing = false
                pintarTareas()
            }
        }
    }

    /**
     * Also used by problemaDeEnvio. Both callers run on the main thread.
     */
    private val hora = SimpleDateFormat("h:mm a", Locale("es", "VE"))

    internal fun pintarTareas() {
        val tareas = Tarea.guardadas()
        adaptador.poner(tareas)
        // A null tareasJson means no list has been downloaded since login (entrar clears it), so
        // the empty text says the tasks are still being fetched.
        binding.vacio.text =
            if (Llave.tareasJson == null) "Buscando sus tareas…" else "No tiene tareas pendientes"
        binding.vacio.visibility = if (tareas.isEmpty()) View.VISIBLE else View.GONE
        binding.actualizado.text = if (Llave.tareasActualizadas > 0)
            "Tareas actualizadas a las ${hora.format(Date(Llave.tareasActualizadas))} · tire hacia abajo para actualizar"
        else "Tire hacia abajo para actualizar"
    }

    // ── mensajes y la franja de estado ──────────────────────────────────────
    private fun mensaje(s: String) {
        binding.mensaje.text = s
        binding.mensaje.visibility = if (s.isBlank()) View.GONE else View.VISIBLE
    }

    private fun mensajeEntrar(s: String) {
        binding.mensajeEntrar.text = s
        binding.mensajeEntrar.visibility = if (s.isBlank()) View.GONE else View.VISIBLE
    }

    private enum class Tono { NORMAL, APAGADO, ALERTA }

    /**
     * The action button shows only when both boton and accion are given. It is disabled while
     * ocupado is true.
     */
    private fun franja(
        estado: String,
        detalle: String?,
        tono: Tono,
        boton: String? = null,
        accion: (() -> Unit)? = null,
    ) {
        binding.estado.text = estado
        binding.detalle.text = detalle ?: ""
        binding.detalle.visibility = if (detalle.isNullOrBlank()) View.GONE else View.VISIBLE

        // Converts dp to pixels. For example, at density 2.0 the alert border is 6 px and the soft
        // border is 2 px.
        val grosAlerta = (3 * resources.displayMetrics.density).toInt()
        val grosSuave = (1 * resources.displayMetrics.density).toInt()
        when (tono) {
            Tono.NORMAL -> {
                binding.estado.setTextColor(ContextCompat.getColor(this, R.color.marca))
                binding.franja.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fondo))
                binding.franja.setStrokeColor(ContextCompat.getColor(this, R.color.borde))
                binding.franja.strokeWidth = grosSuave
            }
            Tono.APAGADO -> {
                binding.estado.setTextColor(ContextCompat.getColor(this, R.color.gris))
                binding.franja.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fondo))
                binding.franja.setStrokeColor(ContextCompat.getColor(this, R.color.borde))
                binding.franja.strokeWidth = grosSuave
            }
            Tono.ALERTA -> {
                binding.estado.setTextColor(ContextCompat.getColor(this, R.color.alerta))
                binding.franja.setCardBackgroundColor(ContextCompat.getColor(this, R.color.alerta_fondo))
                binding.franja.setStrokeColor(ContextCompat.getColor(this, R.color.alerta))
                binding.franja.strokeWidth = grosAlerta
            }
        }

        if (boton != null && accion != null) {
            binding.accionFranja.text = boton
            binding.accionFranja.visibility = View.VISIBLE
            binding.accionFranja.isEnabled = !ocupado
            val color = if (tono == Tono.ALERTA) R.color.alerta else R.color.marca
            binding.accionFranja.backgroundTintList =
                android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, color))
            // Each paint replaces the click listener, so the button always runs the action of the
            // state currently shown.
            binding.accionFranja.setOnClickListener { accion() }
        } else {
            binding.accionFranja.visibility = View.GONE
        }
    }

    private fun pintar() {
        val conLlave = Llave.tieneLlave
        binding.panelEntrar.visibility = if (conLlave) View.GONE else View.VISIBLE
        binding.panelTurno.visibility = if (conLlave) View.VISIBLE else View.GONE
        binding.nombreBarra.text = if (conLlave) Llave.chofer else ""
        // Sin llave el menú se esconde y sólo queda a la vista la versión.
        binding.barra.menu.setGroupVisible(0, conLlave)
        binding.barra.menu.findItem(R.id.m_version).isVisible = true
        if (!conLlave) return

        // Active only if the shift is marked open and TurnoService reports that it is running.
        val activo = Llave.turnoAbierto && TurnoService.corriendo
        val cuando = SimpleDateFormat("EEEE h:mm a", Locale("es", "VE"))
        val falta = Permisos.falta(this)
        val aviso = problemaDeEnvio(activo)

        // The order sets priority: a missing permission hides everything else, then a shift with a
        // sending problem, then a normal active shift, then a future dormidoHasta, and otherwise
        // the connecting state.
        when {
            falta != null ->
                franja(
                    "▲ Falta un permiso",
                    "Falta: $falta. Sin eso Odoo no sabe dónde va el carro.",
                    Tono.ALERTA,
                    "Dar permiso",
                ) { startActivity(Intent(this, PuestaActivity::class.java)) }

            activo && aviso != null ->
                franja("● Activo", aviso, Tono.ALERTA)

            activo ->
                franja("● Activo", null, Tono.NORMAL)

            Llave.dormidoHasta > System.currentTimeMillis() ->
                franja(
                    "○ Fuera de horario",
                    "Vuelve solo el ${cuando.format(Date(Llave.dormidoHasta))}.",
                    Tono.APAGADO,
                    "Mandar ahora",
                ) { abrirTurno() }

            else ->
                franja("… Conectando", "Preguntando a Odoo el horario.", Tono.APAGADO)
        }
    }

    /**
     * El problema de envío que se le muestra al chofer, o null si no hay.
     *
     * Con el turno activo, si lo más viejo de la cola lleva más de diez minutos
     * sin subir, se avisa desde qué hora no hay señal. Los errores de conexión
     * guardados no se muestran.
     */
    private fun problemaDeEnvio(activo: Boolean): String? {
        // The queue is read only while active, and any exception there is treated as an empty
        // queue. use closes the Cola after the read.
        val masViejo = if (activo) try { Cola(this).use { it.masViejo() } } catch (e: Exception) { null } else null
        // Example: if the oldest queued item is 12 minutes old (720000 ms, over 600000 ms), the
        // warning shows the clock time of that item.
        if (masViejo != null && System.currentTimeMillis() - masViejo > 10 * 60_000L) {
            return "◆ Sin señal desde las ${hora.format(Date(masViejo))}. Se enviará solo cuando vuelva."
        }
        val error = Llave.ultimoError ?: return null
        // The checks ignore case. An error containing any of these phrases is not shown, and any
        // other error is shown with an alert mark.
        if (error.contains("conexión", true) ||
            error.contains("sin subir", true) ||
            error.contains("se reintenta", true)
        ) return null
        return "▲ $error"
    }
}
