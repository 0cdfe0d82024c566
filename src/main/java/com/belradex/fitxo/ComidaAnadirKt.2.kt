package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

// ── CantidadAlimento ──────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CantidadAlimento(
    a: JsonObject,
    boton: String,
    cerrar: () -> Unit,
    onDescartar: () -> Unit = {},
    onGuardar: ((JsonObject) -> Unit)? = null,
    onUnidad: ((String) -> Unit)? = null,
    anadir: (Int) -> Unit,
) {

    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Defaults to 100 when the food has no "gramos". Edits only ever store whole numbers:
    // non-digits are stripped, and input that parses to nothing, such as an empty field, keeps the
    // previous value, so the field cannot be cleared.
    var gramos by remember { mutableFloatStateOf((a.i("gramos") ?: 100).toFloat()) }

    var favorito by remember {

        // Null means the food carries no "favorito" field, which hides the star entirely.
        mutableStateOf<Boolean?>(if (a["favorito"] != null) a.b("favorito") else null)

    }

    // Stays null until a save in the edit sheet, and is never reset, so later reads use the edited
    // copy.
    var editado by remember { mutableStateOf<JsonObject?>(null) }

    var editando by remember { mutableStateOf(false) }

    // Tras guardar una edición se muestra la versión editada del alimento
    val alimento = editado ?: a

    // The unit is only a display suffix. The amount is always treated as per-100 of it in the
    // calorie line.
    val unidad = alimento.s("unidad") ?: "g"

    // A missing value shows 0 kcal for any amount. For example, kcal100 = 250 and gramos = 150
    // give 250 × 150 / 100 = 375 kcal, rounded to the nearest integer.
    val kcal100 = alimento.i("kcal100") ?: 0

    ModalBottomSheet(

        onDismissRequest = cerrar,

        containerColor = Tinta.papel

    ) {

        Column(

            modifier = Modifier.fillMaxWidth().padding(24.dp),

            verticalArrangement = Arrangement.spacedBy(16.dp)

        ) {

            Row(

                modifier = Modifier.fillMaxWidth(),

                verticalAlignment = Alignment.CenterVertically,

                horizontalArrangement = Arrangement.spacedBy(12.dp)

            ) {

                Text(

                    text = alimento.s("nombre") ?: "",

                    style = MaterialTheme.typography.headlineMedium,

                    modifier = Modifier.weight(1f)

                )

                // Solo se puede marcar como favorito si el alimento trae ese campo
                if (favorito != null) {

                    // The star only renders when favorito is non-null, so this flips strictly
                    // between true and false.
                    IconButton(onClick = { favorito = favorito != true }) {

                        Icon(
                            imageVector = if (favorito == true) Icons.Filled.Star else Icons.Outlined.Star,
                            contentDescription = "Alternar favorito"
                        )

                    }

                }

            }

            // Calorías para la cantidad elegida
            Text(

                text = "${(kcal100 * gramos / 100f).roundToInt()} kcal",

                style = MaterialTheme.typography.titleLarge

            )

            // Selector de cantidad
            OutlinedTextField(

                value = gramos.toInt().toString(),

                onValueChange = {
                    gramos = (it.filter { char -> char.isDigit() }.toIntOrNull() ?: gramos.toInt()).toFloat()
                },

                modifier = Modifier.fillMaxWidth(),

                label = { Text("Cantidad") },

                suffix = { Text(unidad) },

                singleLine = true,

                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),

                shape = RoundedCornerShape(16.dp)

            )

            Button(

                onClick = {

                    scope.launch {

                        // The amount is truncated to an Int before it is passed on.
                        anadir(gramos.toInt())

                    }

                },

                modifier = Modifier.fillMaxWidth(),

                shape = RoundedCornerShape(20.dp)

            ) {

                Text(boton, style = MaterialTheme.typography.labelLarge)

            }

            TextButton(
                onClick = { editando = true },
                modifier = Modifier.fillMaxWidth()
            ) {

                Text("Editar alimento", style = MaterialTheme.typography.bodyMedium)

            }

            // The callback runs before the sheet closes.
            TextButton(
                onClick = {
                    onDescartar()
                    cerrar()
                },
                modifier = Modifier.fillMaxWidth()
            ) {

                Text(
                    "Descartar alimento personalizado",
                    style = MaterialTheme.typography.bodyMedium
                )

            }

        }

        Spacer(Modifier.height(40.dp))

    }

    // The edit sheet opens over this one and starts from the current amount.
    if (editando) {

        EditarAlimentoHoja(

            alimento,

            gramos.toInt(),

            { editando = false },

            { nuevo ->

                editado = nuevo

                // The edited copy is shown even when no onGuardar callback was given.
                onGuardar?.invoke(nuevo)

            },

            onUnidad?.let { cambiar ->

                { ruta: String ->

                    editando = false

                    // Both sheets are dismissed before the route callback runs.
                    cerrar()

                    cambiar(ruta)

                }

            }

        )

    }

}
