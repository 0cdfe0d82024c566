package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Estado y acciones de la pestaña de amigos: el muro, sus vistas y los envíos al servidor.
 */
class AmigosControl(private val alcance: CoroutineScope, private val sinRed: Boolean = false) {
    var d by mutableStateOf<EstadoAmigos?>(null)
    var fallo by mutableStateOf<String?>(null)
    /** Vista seleccionada del muro. */
    var vista by mutableStateOf(VistaMuro.AMIGOS)
    /** Lo que ha ido trayendo cada vista. */
    val vistas = mutableStateMapOf<VistaMuro, MuroVistaCargada>()
    /** Vistas cuya carga ha fallado sin tener nada cargado. */
    val falloVista = mutableStateMapOf<VistaMuro, String>()
    /** Vistas con una carga en marcha (para no pedirla dos veces). */
    private val cargando = HashSet<VistaMuro>()
    /** Hay una recarga en marcha. */
    var recargando by mutableStateOf(false)
    /** Retos activos e invitaciones a retos, sacados de api/movil/modos. */
    var retosActivos by mutableStateOf<Int?>(null)
    var retosInvitaciones by mutableStateOf<Int?>(null)

    /** Id de la entrada recién ocultada, mientras se puede deshacer. */
    var avisoOculto by mutableStateOf<String?>(null)
    /** Aviso: `titulo` opcional + mensaje. Título nulo = solo el mensaje. */
    var aviso by mutableStateOf<Pair<String?, String>?>(null)
    /** Entrada que se va a guardar y su petición de nombre, mientras se pide. */
    var pidiendoNombre by mutableStateOf<Pair<EntradaMuro, PeticionNombrePA>?>(null)

    /** Normas de la comunidad aceptadas en esta sesión. */
    var normasAceptadasAqui = false

    /** Faltan por aceptar las normas de la comunidad (ni en el servidor ni aquí). */
    val faltanNormas get() = d?.normasAceptadas == false && !normasAceptadasAqui

    /** Carga inicial: el muro de amigos, los retos y las solicitudes. */
    fun cargar() {
        if (sinRed) return
        alcance.launch {
            try {
                d = EstadoAmigos.de(Red.get("api/movil/amigos")); fallo = null
            } catch (e: Exception) {
                // An error is shown only on the very first load. Later failures keep the wall that
                // was already there.
                if (d == null) fallo = e.message
            }
            // A failure here is ignored, so the challenge counters keep their previous values
            // (null until the first success).
            try {
                Red.get("api/movil/modos").let {
                    retosActivos = it.enteroPA("retos")
                    retosInvitaciones = it.enteroPA("retosInvitaciones")
                }
            } catch (e: Exception) {
            }
            SolicitudesPA.cargar()
        }
    }

    /** Recarga: vuelve a pedir el muro de amigos y las vistas ya abiertas, sin soltar lo ya cargado, y las solicitudes. */
    fun recargar() {
        if (sinRed) return
        alcance.launch {
            recargando = true
            try {
                d = EstadoAmigos.de(Red.get("api/movil/amigos")); fallo = null
            } catch (e: Exception) {
                // si falla se queda el muro que había
            }
            // AMIGOS is dropped before the loop because cargarVistaYa skips a clean AMIGOS load.
            // Leaving it would keep its older extra pages after d has been replaced.
            vistas.remove(VistaMuro.AMIGOS)   // el muro de amigos ya viene en d
            // Each open view is reloaded one after another with mas=false, replacing its pages.
            // The keys are copied first because the loop writes to the map.
            vistas.keys.toList().forEach { cargarVistaYa(it, mas = false) }
            SolicitudesPA.cargar()
            // This only runs after every view has finished, because cargarVistaYa suspends until
            // its request ends.
            recargando = false
        }
    }

    /** Entra a una vista o, con `mas`, pide su siguiente página. */
    fun cargarVista(v: VistaMuro, mas: Boolean = false) {
        if (sinRed) return
        alcance.launch { cargarVistaYa(v, mas) }
    }

    /**
     * Pide una vista. `mas=true` es la paginación (anexa la siguiente página con su cursor). `mas=false` es una carga limpia que sustituye lo que hubiera. No pide nada si la vista ya está cargando o si no hay cursor para pedir más.
     */
    private suspend fun cargarVistaYa(v: VistaMuro, mas: Boolean) {
        if (v in cargando) return
        // The friends wall comes with the initial load in d, and recargar refreshes it by fetching
        // d again, so a clean load of AMIGOS is never requested here.
        if (v == VistaMuro.AMIGOS && !mas) return   // el muro de amigos viene con su carga inicial; sus recargas van por [recargar]
        val siguiente = when {
            // The first "more" for AMIGOS has no cached pages, so it takes the cursor from d. From
            // then on vistas[AMIGOS] holds only the pages beyond d.muro and carries its own
            // cursor.
            mas && v == VistaMuro.AMIGOS && vistas[v] == null -> d?.muroSiguiente
            mas -> vistas[v]?.siguiente
            else -> null
        }
        // With no cursor there are no more pages, so asking for more does nothing and cargando
        // stays untouched.
        if (mas && siguiente == null) return
        val ruta = v.ruta(siguiente) ?: return
        // The mark is added only after every early return, and the finally block always removes
        // it, even when the request fails.
        cargando += v
        try {
            val nueva = MuroVistaCargada.de(Red.get(ruta))
            val previo = vistas[v]
            vistas[v] = if (mas && previo != null) previo.anadir(nueva) else nueva
            falloVista.remove(v)
        } catch (e: Exception) {
            // A failure is only recorded when the view has nothing to show; content already loaded
            // stays visible and no error is shown.
            if (vistas[v] == null) falloVista[v] = e.message ?: "No se ha podido cargar."
        } finally {
            cargando -= v
        }
    }

    /** Manda una acción al servidor y luego vuelve a pedir el muro de amigos. */
    fun mandar(vararg pares: Pair<String, Any?>, luego: (JsonObject) -> Unit = {}) {
        if (sinRed) return
        alcance.launch {
            try {
                val o = Red.post("api/movil/amigos", Red.obj(*pares))
                // An error in the response body still runs luego, which may replace this aviso.
                o.s("error")?.let { aviso = null to it }
                luego(o)
            } catch (e: Exception) {
                aviso = null to (e.message ?: "")
            }
            // The wall is always fetched again after the action, even if the action failed. This
            // replaces any local change made earlier by cambiar.
            try {
                d = EstadoAmigos.de(Red.get("api/movil/amigos"))
            } catch (e: Exception) {
                // si falla se queda el muro que había
            }
        }
    }

    /** Aplica un cambio local a una entrada donde salga: el muro de amigos, el de cerca y la caché de cada vista. */
    private fun cambiar(id: String, f: (EntradaMuro) -> EntradaMuro) {
        d = d?.let { e -> e.copy(
            muro = e.muro.map { if (it.id == id) f(it) else it },
            cerca = e.cerca?.let { it.copy(first = it.first, second = it.second.map { u -> if (u.id == id) f(u) else u }) },
        ) }
        // The keys are copied because each view is rewritten inside the loop.
        vistas.keys.toList().forEach { v -> vistas[v]?.let { c -> vistas[v] = c.copy(entradas = c.entradas.map { if (it.id == id) f(it) else it }) } }
    }

    /** Pulsa una reacción: se aplica en local y se manda al servidor. */
    fun reaccionar(e: EntradaMuro, tipo: String) {
        cambiar(e.id) { it.tocar(tipo) }
        mandar("accion" to "reaccionar", "id" to e.id, "tipo" to tipo)
    }

    fun aplaudir(e: EntradaMuro) {
        cambiar(e.id) { it.copy(aplaudido = !it.aplaudido) }
        mandar("accion" to "aplaudir", "id" to e.id)
    }

    /** Quita de las vistas cacheadas una entrada por id (al ocultar) o las de un usuario (al bloquear). */
    fun quitarDeVistas(entreno: String? = null, persona: String? = null) {
        vistas.keys.toList().forEach { v ->
            vistas[v]?.let { c -> vistas[v] = c.copy(entradas = c.entradas.filter { x -> x.id != entreno && x.usuario.id != persona }) }
        }
    }

    /** Quita de las vistas las entradas de la persona y la bloquea en el servidor. */
    fun bloquear(p: PersonaAmigo) {
        quitarDeVistas(persona = p.id)
        mandar("accion" to "bloquear", "id" to p.id)
    }

    /**
     * Oculta la entrada en el servidor y, si a los 4 s no se ha deshecho, la quita del muro y de las vistas.
     */
    fun ocultarDelMuro(e: EntradaMuro) {
        avisoOculto = e.id
        // The counter goes up before the request, even without a network.
        d = d?.let { it.copy(ocultos = it.ocultos + 1) }
        if (sinRed) return
        alcance.launch {
            try {
                Red.post("api/movil/amigos", Red.obj("accion" to "ocultar", "id" to e.id))
            } catch (ex: Exception) {
                if (avisoOculto == e.id) d = d?.let { it.copy(ocultos = (it.ocultos - 1).coerceAtLeast(0)) }
                avisoOculto = null
                aviso = null to (ex.message ?: "")
                return@launch
            }
            delay(4000)
            // The entry is removed only if this same id is still pending. If it was undone or
            // another entry was hidden in the meantime, avisoOculto no longer matches.
            if (avisoOculto == e.id) {
                d = d?.let { it.copy(muro = it.muro.filter { x -> x.id != e.id }) }
                quitarDeVistas(entreno = e.id)
                avisoOculto = null
            }
        }
    }

    /** Deshace el ocultado: cierra el aviso, baja el contador y la vuelve a mostrar en el servidor. */
    fun deshacerOcultar() {
        val id = avisoOculto ?: return
        avisoOculto = null
        // The counter never goes below zero.
        d = d?.let { it.copy(ocultos = (it.ocultos - 1).coerceAtLeast(0)) }
        mandar("accion" to "mostrar", "id" to id)
    }

    /** Guarda una publicación (ruta/rutina): primero pide el nombre con el que guardarla. */
    fun guardar(e: EntradaMuro, c: Context) {
        pidiendoNombre = e to PeticionNombrePA.de(e.id, e.guardarTipo, e.guardarSugerido, Idioma.en(c))
    }

    /** Guarda la publicación con el nombre dado y muestra el resultado en el aviso. */
    fun guardarConNombre(e: EntradaMuro, nombre: String, c: Context) {
        pidiendoNombre = null
        val en = Idioma.en(c)
        mandar("accion" to "guardar", "id" to e.id, "nombre" to nombre) { r ->
            aviso = if (r.b("ok")) (if (e.guardarTipo == "rutina") { if (en) "Routine saved" else "Rutina guardada" } else { if (en) "Route saved" else "Ruta guardada" }) to
                (r.s("mensaje") ?: "")
            else (if (en) "Couldn't save" else "No se ha podido guardar") to (r.s("error") ?: "")
        }
    }

    /** Quita una sugerencia de la tira al momento y avisa al servidor. Si era la última, la tira desaparece. */
    fun descartarSugerencia(id: String) {
        d = d?.copy(descubrir = d?.descubrir?.let { (local, total, lista) ->
            val sin = lista.filterNot { it.persona.id == id }
            // When the last suggestion is removed, descubrir becomes null and the strip
            // disappears.
            if (sin.isEmpty()) null else Triple(local, total, sin)
        })
        if (!sinRed) alcance.launch {
            runCatching { Red.post("api/movil/amigos", Red.obj("accion" to "descartarSugerencia", "id" to id)) }
        }
    }

    /**
     * Manda solicitud a una persona sugerida: si su estado era "aceptar" sale de la tira; si no, queda como "pendiente". Si la tira se queda vacía, desaparece.
     */
    fun anadirSugerida(p: PersonaDescubrir) {
        d = d?.copy(descubrir = d?.descubrir?.let { (local, total, lista) ->
            val sin = if (p.estado == "aceptar") lista.filterNot { it.persona.id == p.persona.id }
            else lista.map { if (it.persona.id == p.persona.id) it.copy(estado = "pendiente") else it }
            if (sin.isEmpty()) null else Triple(local, total, sin)
        })
        mandar("accion" to "solicitar", "id" to p.persona.id)
    }

    /** Descarta el aviso de ciudad: se quita de la vista al momento y se avisa al servidor sin esperar su respuesta. */
    fun descartarCiudad() {
        d = d?.copy(preguntaCiudad = null)
        if (!sinRed) alcance.launch {
            runCatching { Red.post("api/movil/ciudad", Red.obj("descartar" to true)) }
        }
    }

    /**
     * El usuario aceptó las normas de la comunidad desde esta pestaña: se recuerda aquí (sesión) y se
     * avisa al servidor sin esperar su respuesta.
     */
    fun aceptarNormas() {
        normasAceptadasAqui = true
        if (!sinRed) alcance.launch { runCatching { Red.post("api/movil/amigos", Red.obj("accion" to "normas")) } }
    }
}
