/*
 * Adapts onContextPermissionResult into a callback that takes one Boolean. It captures nine
 * values, with context first and a Boolean state holder ahead of gps.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda98(
	private val context: Context,
	private val state: MutableState<kotlin.Boolean>,
	private val gps: ObjetivoGps?,
	private val text: String?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state1: MutableState<Double?>,
	private val state2: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState
) : Function1<Boolean, Unit> {

	override fun invoke(p1: Boolean) {
		// The Boolean from the call is passed last. Unlike CorrerPantallaLambda86, this class also
		// forwards a MutableState<Boolean> holder.
		return com.belradex.fitxo.onContextPermissionResult(
			this.context, 
			this.state, 
			this.gps, 
			this.text, 
			this.json, 
			this.plan, 
			this.state1, 
			this.state2, 
			this.counter, 
			p1
		)
	}
}
