/*
 * Adapts onPermissionResult into a callback that takes one Boolean. Eight values are fixed at
 * construction, and the Boolean is supplied on each call.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda86(
	private val gps: ObjetivoGps?,
	private val context: Context,
	private val text: String?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state: MutableState<Double?>,
	private val state1: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState
) : Function1<Boolean, Unit> {

	override fun invoke(p1: Boolean) {
		// The Boolean from the call is appended after all captured fields, so onPermissionResult
		// receives it as its last argument.
		return com.belradex.fitxo.onPermissionResult(
			this.gps, 
			this.context, 
			this.text, 
			this.json, 
			this.plan, 
			this.state, 
			this.state1, 
			this.counter, 
			p1
		)
	}
}
