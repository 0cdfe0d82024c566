/*
 * Renders one lazy-list row per JSON entry, showing its name and, when present, its distance. The
 * row layout lives in a composable lambda, and invoke casts that lambda to its four-argument form.
 * This lets the list call it directly with scope, index, composer and change flags.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Every index the list requests must hold a JsonObject in items, or the cast in content fails.
 */
class AmigosPerfilItemContent(private val items: List<Any?>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    // One row per entry: the name on the left and, when present, the distance in km
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item: JsonObject = items[index] as JsonObject
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Tinta.tarjeta)
                .padding(12.dp)
        ) {
            // weight(1f) gives the name all leftover width, keeping the distance at the right
            // edge. A missing name shows as an empty string.
            Text(
                item.s("nombre") ?: "",
                Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A row whose entry has no km value shows only the name.
            val km: Double? = item.d("km")
            if (km != null) {
                // The Spanish locale uses a comma decimal with one place, so 12.34 shows as "12,3
                // km".
                Text(
                    String.format(
                        Locale("es", "ES"),
                        "%.1f km",
                        km
                    ),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
            }
        }
    }

    /**
     * The cast below cannot be checked at runtime, hence the suppressed warning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A composable lambda is compiled to a function that also takes the composer and the change flags
        (content as (LazyItemScope, Int, Composer, Int) -> Unit)(scope, index, composer, changed)
    }
}
