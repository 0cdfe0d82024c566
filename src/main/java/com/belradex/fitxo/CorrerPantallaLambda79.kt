/*
 * Captures thirteen values and calls onResumeClick with them when invoked without arguments. The
 * field list and order are the same as in CorrerPantallaLambda60; only the target function
 * differs.
 */
package com.belradex.fitxo

import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda79(
	private val text: String,
	private val context: Context,
	private val launcher: ManagedActivityResultLauncher<String, Boolean>,
	private val state: MutableState<kotlin.Boolean>,
	private val state1: MutableState<Location?>,
	private val state2: MutableState<kotlin.Boolean>,
	private val gps: ObjetivoGps?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state3: MutableState<Double?>,
	private val state4: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState,
	private val state5: MutableState<Boolean>
) : Function0<Unit> {

	override fun invoke() {
		// The three MutableState<Boolean> holders are matched by position alone. Any reordering
		// must be mirrored in onResumeClick's parameters, or the wrong flags will be read and
		// written.
		return com.belradex.fitxo.onResumeClick(
			this.text, 
			this.context, 
			this.launcher, 
			this.state, 
			this.state1, 
			this.state2, 
			this.gps, 
			this.json, 
			this.plan, 
			this.state3, 
			this.state4, 
			this.counter, 
			this.state5
		)
	}
}
