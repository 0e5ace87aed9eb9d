/*
 * Adapter that turns a list of Tarea into flat rows of headers and task cards for a RecyclerView.
 * poner splits and sorts the tasks, rebuilds the row list and refreshes the view only when the
 * rows differ. The view type from getItemViewType picks the holder in onCreateViewHolder and the
 * cast in onBindViewHolder, so all three must agree. Tapping a card passes its task to alTocar.
 */
package com.tallavio.chofer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista de tareas agrupada: "Atrasadas" arriba y el resto debajo. Dentro de
 * cada grupo se ordena por hora; las que traen hora primero, "sin hora" al final.
 */
class TareasAdapter(private val alTocar: (Tarea) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are data classes, so the comparison in poner checks row contents rather than identity.
     */
    private sealed class Fila {
        data class Cabecera(val texto: String) : Fila()
        data class Item(val t: Tarea) : Fila()
    }

    private var filas: List<Fila> = emptyList()

    fun poner(tareas: List<Tarea>) {
        // The first key sorts false before true, so timed tasks come first, then by minutes, then
        // by id as tie-break; for example "8:05" (485) goes before "09:30" (570).
        val comparador = compareBy<Tarea> { it.hora == null }
            .thenBy { horaEnMinutos(it.hora) }
            .thenBy { it.id }
        val atrasadas = tareas.filter { it.atrasada }.sortedWith(comparador)
        val normales = tareas.filter { !it.atrasada }.sortedWith(comparador)
        val nueva = buildList {
            if (atrasadas.isNotEmpty()) {
                add(Fila.Cabecera("▲ Atrasadas (${atrasadas.size})"))
                atrasadas.forEach { add(Fila.Item(it)) }
            }
            if (normales.isNotEmpty()) {
                add(Fila.Cabecera("Para hoy (${normales.size})"))
                normales.forEach { add(Fila.Item(it)) }
            }
        }
        // When the new rows equal the current ones, the view is left alone; otherwise the whole
        // list is redrawn.
        if (nueva != filas) { filas = nueva; notifyDataSetChanged() }
    }

    override fun getItemCount() = filas.size
    /**
     * Type 0 means header and 1 means card; onCreateViewHolder and onBindViewHolder read these
     * values.
     */
    override fun getItemViewType(position: Int) = if (filas[position] is Fila.Cabecera) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            // The header layout's root must be a TextView, because onBindViewHolder casts itemView
            // to one.
            object : RecyclerView.ViewHolder(inf.inflate(R.layout.item_cabecera, parent, false)) {}
        } else {
            TarjetaVH(inf.inflate(R.layout.item_tarea, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val f = filas[position]) {
            is Fila.Cabecera -> (holder.itemView as TextView).text = f.texto
            is Fila.Item -> (holder as TarjetaVH).pintar(f.t)
        }
    }

    companion object {
        // Icono según el tipo de movimiento (entrega/recogida/diligencia).
        fun iconoTipo(tipo: String) = when (tipo) {
            "entrega" -> "📦"
            "recogida" -> "🛒"
            "diligencia" -> "📋"
            else -> "•"
        }

        // h "HH:MM" -> minutos; sin hora va al final del grupo.
        private fun horaEnMinutos(h: String?): Int {
            if (h == null) return Int.MAX_VALUE          // sin hora → al final
            val p = h.split(":")
            // Missing or non-numeric parts count as 0, so "7" gives 420 and "ab:15" gives 15.
            return (p.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (p.getOrNull(1)?.toIntOrNull() ?: 0)
        }
    }

    /**
     * The holder is inner so that it can reach alTocar from the adapter.
     */
    private inner class TarjetaVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tipo: TextView = v.findViewById(R.id.tipo)
        private val atrasada: TextView = v.findViewById(R.id.atrasada)
        private val hora: TextView = v.findViewById(R.id.hora)
        private val cliente: TextView = v.findViewById(R.id.cliente)
        private val lugar: TextView = v.findViewById(R.id.lugar)
        private val documento: TextView = v.findViewById(R.id.documento)

        fun pintar(t: Tarea) {
            // Icono + nombre de tipo.
            tipo.text = "${iconoTipo(t.tipo)}  ${t.tipoTexto}"

            atrasada.visibility = if (t.atrasada) View.VISIBLE else View.GONE
            hora.text = t.hora ?: ""
            // Only a null hora hides the field; an empty string still shows it.
            hora.visibility = if (t.hora == null) View.GONE else View.VISIBLE

            cliente.text = t.cliente

            // Lugar: zona y dirección en una sola línea. Si no hay ninguna,
            // se muestra un aviso.
            val lugarTxt = listOfNotNull(
                t.zona.takeUnless { it.isBlank() },
                t.direccion.takeUnless { it.isBlank() }
            ).joinToString(" · ")
            // Blank parts are dropped, so zona "Norte" with an empty direccion shows just "Norte".
            lugar.text = if (lugarTxt.isEmpty()) "▲ Sin dirección — pregunte a despacho" else lugarTxt

            // Documento + pedido en una línea.
            val documentoTxt = listOfNotNull(
                t.documento.takeIf { it.isNotEmpty() },
                t.pedido.takeIf { it.isNotEmpty() }?.let { "Pedido $it" }
            ).joinToString(" · ")
            documento.text = documentoTxt
            // The line is hidden when both documento and pedido are empty.
            documento.visibility = if (documentoTxt.isEmpty()) View.GONE else View.VISIBLE

            // The listener is set again on each bind, so a recycled view reports the task it shows
            // now.
            itemView.setOnClickListener { alTocar(t) }
        }
    }
}
