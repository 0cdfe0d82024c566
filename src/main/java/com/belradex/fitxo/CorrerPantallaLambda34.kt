/*
 * Packages planScreen's arguments into a Composer callback that calls planScreen with them when
 * invoked. The arguments include optional click, plan and dialog callbacks, optional content, and
 * three stored Int values named changed, changed1 and defaults.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda34(
	private val text: String,
	private val json: JsonObject,
	private val enabled: kotlin.Boolean,
	private val active: kotlin.Boolean,
	private val onClick: Function0<kotlin.Unit>?,
	private val onPlanChange: Function1<PlanCorrer?, kotlin.Unit>?,
	private val onPlanSelected: Function1<PlanCorrer, kotlin.Unit>?,
	private val onConfirm: Function0<kotlin.Unit>?,
	private val onCancel: Function0<kotlin.Unit>?,
	private val onDismiss: Function0<kotlin.Unit>?,
	private val content: Function2<Composer, Int, Unit>?,
	private val changed: Int,
	private val changed1: Int,
	private val defaults: Int
) : Function2<Composer, Int, Unit> {

	override fun invoke(
		composer: Composer,
		p1: Int
	) {
		// The three stored Ints go in before the Composer, and the Int received at invocation is
		// passed last. The values fixed at construction and the one supplied per call therefore
		// reach planScreen as separate parameters.
		return com.belradex.fitxo.planScreen(
			this.text, 
			this.json, 
			this.enabled, 
			this.active, 
			this.onClick, 
			this.onPlanChange, 
			this.onPlanSelected, 
			this.onConfirm, 
			this.onCancel, 
			this.onDismiss, 
			this.content, 
			this.changed, 
			this.changed1, 
			this.defaults, 
			composer, 
			p1
		)
	}
}
