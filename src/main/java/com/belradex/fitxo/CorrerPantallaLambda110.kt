/*
 * Adapts onPermissionsResult into a one-argument callback that takes a Map<String, Boolean>. The
 * eleven captured values are fixed when the object is built, and the map arrives on each call.
 */
package com.belradex.fitxo

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda110(
	private val state: MutableState<kotlin.Boolean>,
	private val state1: MutableState<kotlin.Boolean>,
	private val context: Context,
	private val state2: MutableState<Location?>,
	private val gps: ObjetivoGps?,
	private val text: String?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state3: MutableState<Double?>,
	private val state4: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState
) : Function1<Map<String, Boolean>, Unit> {

	override fun invoke(p1: Map<String, Boolean>) {
		// The incoming map is passed last, after every captured field. No check is made here, so
		// an empty map is forwarded as is.
		return com.belradex.fitxo.onPermissionsResult(
			this.state, 
			this.state1, 
			this.context, 
			this.state2, 
			this.gps, 
			this.text, 
			this.json, 
			this.plan, 
			this.state3, 
			this.state4, 
			this.counter, 
			p1
		)
	}
}
