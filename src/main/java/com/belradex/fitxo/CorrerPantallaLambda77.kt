/*
 * Defers a call to launchInScope until invoked. It keeps the CoroutineScope, two state holders,
 * the Context and the optional finish and result callbacks together until then.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CorrerPantallaLambda77(
	private val scope: CoroutineScope,
	private val state: MutableState<Double?>,
	private val state1: MutableState<Long?>,
	private val context: Context,
	private val onFinish: Function0<kotlin.Unit>?,
	private val onResult: Function1<Double?, kotlin.Unit>?
) : Function0<Unit> {

	override fun invoke() {
		return com.belradex.fitxo.launchInScope(
			this.scope, 
			this.state, 
			this.state1, 
			this.context, 
			this.onFinish, 
			this.onResult
		)
	}
}
