/*
 * Wraps objetivoContent as a callback that takes a Composer and an Int. gps and plan are non-null
 * here, and a MutableState holding an optional coroutine Job travels alongside the suspend-action
 * holder.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class CorrerPantallaLambda71(
	private val text: String,
	private val gps: ObjetivoGps,
	private val enabled: kotlin.Boolean,
	private val plan: PlanCorrer,
	private val state: MutableState<kotlin.Boolean>,
	private val context: Context,
	private val active: kotlin.Boolean,
	private val state1: MutableState<(suspend () -> kotlin.Unit)?>,
	private val state2: MutableState<kotlinx.coroutines.Job?>,
	private val state3: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {

	override fun invoke(
		composer: Composer,
		p1: Int
	) {
		// All ten captured fields are passed in declaration order, followed by the Composer and
		// the Int received on this call.
		return com.belradex.fitxo.objetivoContent(
			this.text, 
			this.gps, 
			this.enabled, 
			this.plan, 
			this.state, 
			this.context, 
			this.active, 
			this.state1, 
			this.state2, 
			this.state3, 
			composer, 
			p1
		)
	}
}
