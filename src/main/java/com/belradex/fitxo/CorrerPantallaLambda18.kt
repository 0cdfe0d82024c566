/*
 * Bundles eleven values, including optional change, select, confirm and dismiss callbacks, into a
 * Composer callback that calls labelSection with them.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonObject

internal class CorrerPantallaLambda18(
	private val text: String,
	private val label: String,
	private val onChange: Function1<Any, kotlin.Unit>?,
	private val json: JsonObject?,
	private val onSelect: Function1<Any, kotlin.Unit>?,
	private val onConfirm: Function0<kotlin.Unit>?,
	private val onDismiss: Function0<kotlin.Unit>?,
	private val json2: JsonObject?,
	private val text2: String,
	private val count: Int,
	private val index: Int
) : Function2<Composer, Int, Unit> {

	override fun invoke(
		composer: Composer,
		p1: Int
	) {
		// Null callbacks and null JSON objects are forwarded unchanged. Any handling of a missing
		// value is left to labelSection.
		return com.belradex.fitxo.labelSection(
			this.text, 
			this.label, 
			this.onChange, 
			this.json, 
			this.onSelect, 
			this.onConfirm, 
			this.onDismiss, 
			this.json2, 
			this.text2, 
			this.count, 
			this.index, 
			composer, 
			p1
		)
	}
}
