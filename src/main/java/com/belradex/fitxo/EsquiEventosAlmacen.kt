package com.belradex.fitxo

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Caché compartida de la pantalla Eventos de cada estación, fuera de la pantalla:
 * guarda los datos cargados, comparte las peticiones en curso y marca los favoritos
 * al momento, mandándolos al servidor por detrás.
 */
object EsquiEventosAlmacen {

    /** Una entrada por estación que se haya cargado. Estado observable de Compose. */
    val pantallas = mutableStateMapOf<String, EsquiEventosVM>()
    private val cuando = mutableMapOf<String, Long>()
    private val pidiendo = mutableMapOf<String, Deferred<EsquiEventosVM>>()

    /** Alcance propio del almacén, independiente de las pantallas. */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Datos de una estación: la caché si tiene menos de diez minutos, si no la red.
     * Con [siempre], va a la red aunque la caché sea reciente. Las peticiones en
     * curso se comparten: dos llamadas a la vez cuestan una sola petición.
     */
    suspend fun cargar(estacion: String, siempre: Boolean = false): EsquiEventosVM {
        // Fresh means under 600_000 ms (10 minutes). A station with no timestamp counts as time 0,
        // so it is always stale.
        pantallas[estacion]?.let { viejo ->
            if (!siempre && System.currentTimeMillis() - (cuando[estacion] ?: 0L) < 600_000L) {
                return viejo
            }
        }
        // An ongoing request is reused even with siempre.
        pidiendo[estacion]?.let { return it.await() }
        // The request runs in the store's own scope, so a cancelled caller does not cancel the
        // request others are awaiting.
        val job = alcance.async {
            EsquiEventosVM.de(Red.get(EsquiEventosLogica.ruta(estacion)))
        }
        pidiendo[estacion] = job
        try {
            val dato = job.await()
            pantallas[estacion] = dato
            cuando[estacion] = System.currentTimeMillis()
            return dato
        } finally {
            // Cleared on success, failure or cancellation, so the next call starts a new request.
            pidiendo.remove(estacion)
        }
    }

    /** Guarda los datos ya obtenidos de una estación. */
    fun poner(estacion: String, d: EsquiEventosVM) {
        pantallas[estacion] = d
        cuando[estacion] = System.currentTimeMillis()
    }

    /**
     * Cambia el favorito al momento y lo manda al servidor por detrás: nada espera
     * al viaje al servidor, y el estado vuelve atrás si falla. El aviso es opcional.
     */
    fun marcarFavorito(estacion: String, e: EsquiEventosVM.Evento, aviso: Boolean = true) {
        val nuevo = !EsquiEventosLogica.esFavorito(e)
        if (aviso) EsquiDirectorioAvisos.mostrar(EsquiEventosLogica.sitioAviso(e.id), "favorito", nuevo)
        ponerUno(estacion, EsquiEventosLogica.conFavorito(e, nuevo))
        alcance.launch {
            // A network exception or a false "ok" both count as failure.
            val ok = runCatching {
                val r = Red.post(
                    "api/movil/esqui/eventos/favorito",
                    EsquiEventosLogica.cuerpoFavorito(estacion, e.id, nuevo)
                )
                r.b("ok")
            }.getOrDefault(false)
            // This puts back the event exactly as it was passed in.
            if (!ok) ponerUno(estacion, e)   // el estado de antes
        }
    }

    /** El usuario metió el evento en el calendario del móvil: también se marca favorito. */
    fun alCalendario(estacion: String, e: EsquiEventosVM.Evento, aviso: Boolean) {
        // The cached copy is preferred so the favorite flag is current.
        val yaEsta = EsquiEventosLogica.buscar(pantallas[estacion], e.id) ?: e
        // Only an explicit false triggers marking. Null is left alone.
        if (yaEsta.favorito == false) marcarFavorito(estacion, yaEsta, aviso = false)
        if (aviso) EsquiDirectorioAvisos.mostrar(EsquiEventosLogica.sitioAviso(e.id), "calendario", true)
    }

    private fun ponerUno(estacion: String, evento: EsquiEventosVM.Evento) {
        // This does nothing if the station was never loaded.
        pantallas[estacion]?.let { pantallas[estacion] = EsquiEventosLogica.poner(it, evento) }
    }
}
