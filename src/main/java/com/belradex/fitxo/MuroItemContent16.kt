/*
 * Builds the per-row content for a lazy list of wall entries, reading each entry by index and
 * showing it as a card with horizontal padding. All actions write into the MutableState holders
 * passed in, such as the sending flag, messages, save name and report, block and hide targets, so
 * the surrounding screen reacts to them. invoke forwards the list's four arguments to the
 * composable lambda, including the Composer.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

/** Contenido de cada entrada del muro en la lista del perfil, con sus opciones. */
class MuroItemContent16(
    private val items: List<Any?>,
    private val nav: Navegador,
    private val p: MutableState<Perfil?>,
    private val quien: PerfilPA,
    private val alcance: CoroutineScope,
    private val en: Boolean,
    private val noSe: String,
    private val id: String,
    private val tipos: MutableState<List<Pair<String, String>>>,
    private val enviando: MutableState<Boolean>,
    private val aviso: MutableState<String?>,
    private val fallo: MutableState<String?>,
    private val pidiendoNombre: MutableState<String?>,
    private val denuncia: MutableState<EntradaMuro?>,
    private val bloqueo: MutableState<PerfilPA?>,
    private val ocultar: MutableState<PerfilPA?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Every element of items must be an EntradaMuro, because the cast throws for any other type.
     */
    private val contenido: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val it = items[index] as EntradaMuro
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // remember keeps each callback across recompositions and builds a new one only when
            // one of its listed keys changes.
            TarjetaMuroPA(it, tipos.value, nav.abrir, null,
                alReaccionar = remember(p, quien, it, alcance, en, noSe, id) { PantallaPerfilPA2Accion1(quien, it, p, alcance, noSe, enviando, en, aviso, id, fallo) },
                alComentar = remember(alcance, en, noSe, p, id, it) { PantallaPerfilPA2Accion2(it, alcance, noSe, enviando, en, aviso, id, p, fallo) },
                opcionesExtra = buildList {
                    // The save option appears only when guardarTexto is non-null and is disabled
                    // once guardarHecho is true. Choosing it stores the suggested name for en in
                    // pidiendoNombre.
                    it.guardarTexto?.let { gt -> add(OpcionPA(gt, activa = !it.guardarHecho, alElegir = remember(it, en) { { pidiendoNombre.value = it.guardarSugerido(en) } })) }
                    // borrarId is the entry's id only when ahora is false, and null otherwise. The
                    // report, block and hide callbacks are remembered without keys, so each is
                    // created once for this item.
                    addAll(opcionesPerfil(quien, en, denunciar = remember { PantallaPerfilPA2Denuncia(denuncia) }, bloquearUsuario = remember { PantallaPerfilPA2Bloqueo(bloqueo) }, ocultarPerfil = remember { PantallaPerfilPA2Ocultar(ocultar) }, borrarId = it.id.takeIf { _ -> !it.ahora }, borrarMensaje = remember(alcance, en, noSe, p, id) { ItemContentAccion(id, alcance, noSe, enviando, en, aviso, p, fallo) }))
                })
        }
    }

    // La lambda componible se compila con el Composer y el valor changed como parámetros extra.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (contenido as Function4<LazyItemScope, Int, Composer, Int, Unit>)(lazyItemScope, index, composer, changed)
    }
}
