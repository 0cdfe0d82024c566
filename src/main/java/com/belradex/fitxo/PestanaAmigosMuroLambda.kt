/*
 * Implements a three-argument function taking a LazyListScope, an EntradaMuro and a Boolean, and
 * forwards each call with the captured controller, states and flags to amigosMuroItems.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class PestanaAmigosMuroLambda(private val control: AmigosControl, private val amigos: EstadoAmigos, private val nav: Navegador, private val flag: Boolean, private val context: android.content.Context, private val estado1: MutableState<ComentarioMuro?>, private val estado2: MutableState<String?>, private val estado3: MutableState<EntradaMuro?>, private val estado4: MutableState<Set<String>>, private val estado5: MutableState<Pair<String, String>?>) : (LazyListScope, EntradaMuro, Boolean) -> Unit {
    override fun invoke(scope: LazyListScope, entrada: EntradaMuro, b: Boolean) {
        // The call's scope, entry and Boolean go last, after the ten captured values.
        amigosMuroItems(control, amigos, nav, flag, context, estado1, estado2, estado3, estado4, estado5, scope, entrada, b);
    }
}
