/*
 * Turns onObjetivoSelected into a one-argument callback over ObjetivoGps. The nullable gps
 * captured at construction and the ObjetivoGps passed at call time both reach the function, the
 * captured one first and the new one last.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

internal class CorrerPantallaLambda40(
	private val gps: ObjetivoGps?,
	private val context: Context,
	private val text: String?,
	private val state: MutableState<Double?>,
	private val state1: MutableState<Long?>,
	private val state2: MutableState<Long?>,
	private val state3: MutableState<(suspend () -> kotlin.Unit)?>
) : Function1<ObjetivoGps, Unit> {

	override fun invoke(p1: ObjetivoGps) {
		return com.belradex.fitxo.onObjetivoSelected(
			this.gps, 
			this.context, 
			this.text, 
			this.state, 
			this.state1, 
			this.state2, 
			this.state3, 
			p1
		)
	}
}
