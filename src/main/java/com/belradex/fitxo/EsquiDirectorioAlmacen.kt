package com.belradex.fitxo

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Esqueleto común del directorio: las pantallas, la carga, los votos y las casillas.
 *
 * Cada sección aporta su forma: cómo leer, dónde buscar y poner, y su nombre para el servidor.
 */
class EsquiDirectorioAlmacen<D, X : Any?>(
    val tipo: String,
    private val rutaGet: (estacion: String) -> String,
    private val rutaPost: String,
    private val claveRespuesta: String,
    private val leer: (JsonObject) -> D,
    private val leerUno: (JsonObject) -> X,
    private val idDe: (X) -> String,
    private val buscarEn: (pantalla: D?, id: String) -> X?,
    private val ponerEn: (pantalla: D, x: X) -> D,
    private val conservar: (de: X, en: X?) -> X,
    private val votarUno: (X, Int) -> X,
    private val votoDe: (X) -> Int,
    private val marcarUno: (X, heEstado: Boolean?, quieroIr: Boolean?) -> X,
    /** "título del sitio" para el aviso, a partir de su id */
    val sitioAviso: (id: String) -> String,
) {

    val pantallas = mutableStateMapOf<String, D>()
    private val pidiendo = mutableMapOf<String, Deferred<D>>()
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** el sitio de esa estación, por su id */
    fun uno(estacion: String, id: String): X? = buscarEn(pantallas[estacion], id)

    /**
     * Returns the stored screen unless siempre is true. Concurrent calls for the same station wait
     * on one shared request instead of starting another.
     */
    suspend fun cargar(estacion: String, siempre: Boolean = false): D {
        if (!siempre) pantallas[estacion]?.let { return it }
        pidiendo[estacion]?.let { return it.await() }

        // SupervisorJob keeps one failed request from cancelling the others running in this scope.
        val trabajo = alcance.async { leer(Red.get(rutaGet(estacion))) }
        pidiendo[estacion] = trabajo
        return try {
            trabajo.await().also { pantallas[estacion] = it }
        } finally {
            // Removed even on failure, so the next call can retry. A failed load never replaces
            // the stored screen.
            pidiendo.remove(estacion)
        }
    }

    fun poner(estacion: String, d: D) { pantallas[estacion] = d }

    // ─── votar: la misma liturgia para todos ───────────────────────────────────

    fun votar(estacion: String, x: X, v: Int) {
        val o = votarUno(x, v)
        // la ficha y el aviso AHORA, no al volver el servidor
        EsquiFichas.voto(tipo, estacion, idDe(x), votoDe(o), v)
        // The mark counts as on only when the resulting vote equals v. If voting the same way
        // again gives a different vote, the notice shows it as off.
        EsquiDirectorioAvisos.mostrar(sitioAviso(idDe(x)), if (v > 0) "arriba" else "abajo", votoDe(o) == v)
        ponerUno(estacion, o)
        // Sends the resulting vote, not the v that was clicked.
        mandar(estacion, x, "voto" to votoDe(o))
    }

    // ─── marcar: lo mismo, con la marca de tu lado ─────────────────────────────

    /** solo se manda lo que cambia (heEstado, quieroIr o ambos) */
    fun marcar(estacion: String, x: X, heEstado: Boolean? = null, quieroIr: Boolean? = null) {
        EsquiFichas.marca(tipo, estacion, idDe(x), heEstado, quieroIr)
        // un aviso por cada marca que cambia
        heEstado?.let { EsquiDirectorioAvisos.mostrar(sitioAviso(idDe(x)), "heEstado", it) }
        quieroIr?.let { EsquiDirectorioAvisos.mostrar(sitioAviso(idDe(x)), "quieroIr", it) }
        ponerUno(estacion, marcarUno(x, heEstado, quieroIr))
        // Only the marks that are not null are sent.
        mandar(estacion, x, *listOfNotNull(heEstado?.let { "heEstado" to it }, quieroIr?.let { "quieroIr" to it }).toTypedArray())
    }

    // ─── helpers ───────────────────────────────────────────────────────────────

    private fun ponerUno(estacion: String, x: X) {
        // With no screen loaded for that station, nothing is updated.
        val p = pantallas[estacion] ?: return
        pantallas[estacion] = ponerEn(p, x)
    }

    /** manda el cambio al servidor; si falla, el sitio vuelve a quedar como estaba */
    private fun mandar(estacion: String, antes: X, vararg cambio: Pair<String, Any?>) {
        alcance.launch {
            try {
                val r = Red.post(rutaPost, Red.obj("estacion" to estacion, "id" to idDe(antes), *cambio))
                r.o(claveRespuesta)?.let(leerUno)?.let {
                    // The server's version is merged with what is on screen now, which may have
                    // changed since the request was sent.
                    ponerUno(estacion, conservar(it, uno(estacion, idDe(it))))
                }
            } catch (e: Exception) {
                ponerUno(estacion, antes)
            }
        }
    }
}
