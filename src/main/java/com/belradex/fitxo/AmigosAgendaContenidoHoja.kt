/*
 * Holds a launcher, a callback, a context, a coroutine scope, a text, an enabled flag and five
 * mutable states captured when built, and acts as a Compose column content lambda that hands all
 * of them to agendaColumna on each call.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope

/** Compose content lambda capturing screen state. */
class AmigosAgendaContenidoHoja(
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val function: Function0<*>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val texto: String,
    private val habilitado: Boolean,
    private val estado0: MutableState<*>,
    private val estado1: MutableState<*>,
    private val estado2: MutableState<*>,
    private val estado3: MutableState<*>,
    private val estado4: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Any?> {
    /**
     * The captured values go first in constructor order, followed by the column scope, composer
     * and integer received at call time, and agendaColumna's result is returned unchanged.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Any? =
        agendaColumna(launcher, function, context, scope, texto, habilitado, estado0, estado1, estado2, estado3, estado4, p1, p2, p3)
}
