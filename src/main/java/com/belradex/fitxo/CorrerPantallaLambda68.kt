/*
 * Captures a non-null ObjetivoGps together with the plan, launcher, location and state holders,
 * and calls onObjetivoStart with them when invoked without arguments.
 */
package com.belradex.fitxo

import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda68(
	private val gps: ObjetivoGps,
	private val context: Context,
	private val text: String?,
	private val plan: PlanCorrer?,
	private val state: MutableState<kotlin.Boolean>,
	private val launcher: ManagedActivityResultLauncher<String, Boolean>,
	private val state1: MutableState<Location?>,
	private val state2: MutableState<kotlin.Boolean>,
	private val state3: MutableState<kotlin.Boolean>,
	private val json: JsonObject?,
	private val state4: MutableState<Double?>,
	private val counter: MutableIntState,
	private val state5: MutableState<Boolean>
) : Function0<Unit> {

	override fun invoke() {
		// Four Boolean state holders (state, state2, state3 and state5) are passed by position.
		// Swapping any two still compiles, so keep them matched to onObjetivoStart's parameters.
		return com.belradex.fitxo.onObjetivoStart(
			this.gps, 
			this.context, 
			this.text, 
			this.plan, 
			this.state, 
			this.launcher, 
			this.state1, 
			this.state2, 
			this.state3, 
			this.json, 
			this.state4, 
			this.counter, 
			this.state5
		)
	}
}
