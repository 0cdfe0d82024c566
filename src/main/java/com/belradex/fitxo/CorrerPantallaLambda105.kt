/*
 * Holds nine state and objetivo inputs and, when invoked with no arguments, passes all of them in
 * order to onObjetivoAction.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda105(
	private val state: MutableState<kotlin.Boolean>,
	private val gps: ObjetivoGps?,
	private val context: Context,
	private val text: String?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state1: MutableState<Double?>,
	private val state2: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState
) : Function0<Unit> {

	override fun invoke() {
		// References are passed, not copies. onObjetivoAction therefore receives the same
		// MutableState and MutableIntState instances, and any changes it makes to them remain
		// after it returns.
		return com.belradex.fitxo.onObjetivoAction(
			this.state, 
			this.gps, 
			this.context, 
			this.text, 
			this.json, 
			this.plan, 
			this.state1, 
			this.state2, 
			this.counter
		)
	}
}
