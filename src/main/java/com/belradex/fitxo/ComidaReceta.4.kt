package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

    // Draws one ingredient row of a recipe: its photo, name, calories, an amount
    // field, its unit and a button to remove it.
    @Composable
    private fun FilaIngrediente(
        receta: LineaReceta,
        onClick: () -> Unit,
        onGramosChange: (Double) -> Unit,
        onQuitar: () -> Unit,
    ) {
        val ctx = LocalContext.current
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, ComidaTinta.gris(0.88), RoundedCornerShape(12.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tocable
            Row(
                modifier = Modifier.weight(1f).clickable(onClick = onClick),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ComidaImagen(receta.fotoRuta, 34.dp)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        receta.nombre, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Values are per 100 g, so they are scaled by gramos/100 and rounded; 150 g of
                    // a 250 kcal/100 g food gives 375 kcal.
                    val kcal = Math.round(receta.gramos * receta.kcal100x / 100.0).toInt()
                    val prot = Math.round(receta.gramos * receta.p100 / 100.0).toInt()
                    // A null brand adds nothing; otherwise the brand and a separator go before the
                    // kcal text.
                    val marca = receta.marca?.let { "$it · " } ?: ""
                    Text(
                        marca + fmt(tx(ctx, "%ld kcal · %ld g prot."), kcal, prot),
                        fontSize = 11.sp, color = COMIDA_SEC,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Gramos (campo)
            val gramosTxt = if (receta.gramos > 0) Math.round(receta.gramos).toString() else ""
            // The field is controlled: it always shows receta.gramos rounded to a whole number,
            // never the raw typed text. Input is passed through RecetaLogica.gramosEscritos and
            // reappears only once the caller updates receta.
            BasicTextField(
                value = gramosTxt,
                onValueChange = { onGramosChange(RecetaLogica.gramosEscritos(it)) },
                modifier = Modifier
                    .width(56.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color.White)
                    .border(1.dp, ComidaTinta.gris(0.8), RoundedCornerShape(7.dp))
                    .padding(5.dp),
                textStyle = TextStyle(
                    fontSize = 15.sp, textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // The grey "0" shows only when gramos is zero or negative, which is
                        // exactly when gramosTxt is empty. It acts as a placeholder and never sits
                        // behind real digits.
                        if (receta.gramos <= 0) {
                            Text(
                                "0", fontSize = 15.sp, color = ComidaTinta.gris(0.7),
                            )
                        }
                        // The field draws its editable text only here; leaving out inner() hides
                        // the input entirely.
                        inner()
                    }
                },
            )
            // The fixed width keeps the amount fields lined up from row to row whatever the unit's
            // length.
            Text(
                receta.unidad,
                modifier = Modifier.width(22.dp),
                fontSize = 13.sp, color = COMIDA_SEC,
            )
            // Quitar
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(ComidaTinta.gris(0.93))
                    .clickable(onClick = onQuitar),
                contentAlignment = Alignment.Center,
            ) {
                // The ingredient name goes into the description so screen readers can tell each
                // row's remove button apart.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = fmt(tx(ctx, "Quitar %@"), receta.nombre),
                    modifier = Modifier.size(13.dp),
                    tint = COMIDA_SEC,
                )
            }
        }
    }
