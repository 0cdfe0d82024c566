/*
 * Wraps a fixed set of values as a callback that takes a Composer and an Int, and renders
 * contextLauncherContent with them. Each call forwards the eleven captured fields in declaration
 * order, then the Composer and the Int it was given.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda106(
	private val context: Context,
	private val launcher: ManagedActivityResultLauncher<String, Boolean>,
	private val state: MutableState<kotlin.Boolean>,
	private val gps: ObjetivoGps?,
	private val text: String?,
	private val json: JsonObject?,
	private val plan: PlanCorrer?,
	private val state1: MutableState<Double?>,
	private val state2: MutableState<(suspend () -> kotlin.Unit)?>,
	private val counter: MutableIntState,
	private val flag: kotlin.Boolean
) : Function2<Composer, Int, Unit> {

	override fun invoke(
		composer: Composer,
		p1: Int
	) {
		// Context comes first here, ahead of launcher, unlike CorrerPantallaLambda101. Since both
		// are positional, a reordering would only be caught where the parameter types differ.
		return com.belradex.fitxo.contextLauncherContent(
			this.context, 
			this.launcher, 
			this.state, 
			this.gps, 
			this.text, 
			this.json, 
			this.plan, 
			this.state1, 
			this.state2, 
			this.counter, 
			this.flag, 
			composer, 
			p1
		)
	}
}
