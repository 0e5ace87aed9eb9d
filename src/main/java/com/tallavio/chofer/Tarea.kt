package com.tallavio.chofer

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/** Una tarea del chofer. */
data class Tarea(
    val id: Int,
    val tipo: String,
    val cliente: String,
    val contacto: String,
    val telefono: String,
    val direccion: String,
    val zona: String,
    val documento: String,
    val pedido: String,
    val fecha: String,
    val atrasada: Boolean,
    val hora: String?,
    val nota: String,
) {
    /** «Entrega» / «Recoger compra» / «Diligencia», en español. */
    val tipoTexto: String
        get() = when (tipo) {
            "entrega" -> "Entrega"
            "recogida" -> "Recoger compra"
            "diligencia" -> "Diligencia"
            else -> tipo.replaceFirstChar { it.uppercase() }
        }

    /** Dirección y zona, las que no estén en blanco, unidas con coma. */
    val lugar: String
        get() = listOf(direccion, zona).filter { it.isNotBlank() }.joinToString(", ")

    /** Solo los dígitos del texto. */
    private fun soloDigitos(s: String) = s.filter { it.isDigit() }

    /**
     * Counts digits only, so "0412-555 12 34" has 11 and passes.
     */
    val tieneTelefono get() = soloDigitos(telefono).length >= 7
    val tieneLugar get() = lugar.isNotBlank()

    /** Las acciones, cada una con su propio intent. */
    fun llamar(ctx: Context) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; encoding keeps
        // characters like "+" or "#" intact.
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(telefono.trim()))))
    }

    fun whatsapp(ctx: Context) {
        // Example: "0412-5551234" becomes "584125551234"; numbers not starting with 0 are used as
        // they are.
        val num = soloDigitos(telefono).let { if (it.startsWith("0")) "58" + it.drop(1) else it }
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num")))
    }

    fun comoLlegar(ctx: Context) {
        // If no app handles geo:, startActivity throws and the web search below is opened with the
        // same text.
        val geo = Uri.parse("geo:0,0?q=" + Uri.encode(lugar))
        val mapa = Intent(Intent.ACTION_VIEW, geo)
        try {
            ctx.startActivity(mapa)
        } catch (e: Exception) { // no hay ninguna app de mapas: se abre la web
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(lugar)))
            )
        }
    }

    companion object {
        /** Arma una tarea desde su JSON. */
        fun de(x: JSONObject) = Tarea(
            id = x.optInt("id"),
            tipo = x.s("tipo"),
            cliente = x.s("cliente").ifEmpty { "Sin cliente" },
            contacto = x.s("contacto"),
            telefono = x.s("telefono"),
            direccion = x.s("direccion"),
            zona = x.s("zona"),
            documento = x.s("documento"),
            pedido = x.s("pedido"),
            fecha = x.s("fecha"),
            atrasada = x.optBoolean("atrasada"),
            hora = x.s("hora").ifEmpty { null },
            nota = x.s("nota"),
        )

        /** Lee las tareas guardadas en Llave; si no hay o fallan, lista vacía. */
        fun guardadas(): List<Tarea> = try {
            // No saved JSON or no "tareas" array gives an empty list; any parse error does the
            // same through the catch.
            val arr = Llave.tareasJson?.let { JSONObject(it).optJSONArray("tareas") } ?: return emptyList()
            List(arr.length()) { de(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }

        /**
         * Parses the saved JSON again on each call; with repeated ids the first one wins.
         */
        fun porId(id: Int): Tarea? = guardadas().firstOrNull { it.id == id }
    }
}

/**
 * A missing key gives "", and a JSON null comes back from optString as the text "null", so both
 * end up as "".
 */
private fun JSONObject.s(k: String): String {
    val v = optString(k)
    return if (v.isEmpty() || v == "null") "" else v
}
