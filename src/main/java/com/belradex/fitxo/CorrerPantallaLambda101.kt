/*
 * Wraps a fixed set of values as a callback that takes a Composer and an Int, so that
 * launcherContent can be passed around as a value and run later. Each call forwards every captured
 * field, in declaration order, followed by the Composer and the Int it receives. The class adds no
 * logic of its own.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda101(
	private val launcher: ManagedActivityResultLauncher<String, Boolean>,
	private val state: MutableState<kotlin.Boolean>,
	private val gps: ObjetivoGps?,
	private val context: Context,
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
		// Arguments are positional, so this order must match launcherContent's parameter list. The
		// MutableState and MutableIntState fields are shared holders, so any writes made during
		// the call stay visible to everything else that holds them.
		return com.belradex.fitxo.launcherContent(
			this.launcher, 
			this.state, 
			this.gps, 
			this.context, 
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
