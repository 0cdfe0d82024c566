package com.belradex.fitxo
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Reduced twin of FichaSuplemento split from ComidaSuplementos.kt: a second, thinner form with its own local Campo
// and cargarMomentos; FichaSuplemento with FichaSuplementoHoja is the one built.
@Composable
private fun FichaSuplemento(
    inicial: FichaSup,
    alCerrar: () -> Unit,
    pedir: suspend (JsonObject) -> JsonObject?,
    cargarMomentos: suspend (Context) -> List<JsonObject>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colores: TextFieldColors = OutlinedTextFieldDefaults.colors()

    // remember keeps the first inicial, so a different inicial passed on recomposition does not
    // replace edits already made.
    var ficha by remember { mutableStateOf(inicial) }
    var url by remember { mutableStateOf("") }
    var leyendo by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var momentos by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var verMomentos by remember { mutableStateOf(false) }

    // The Unit key loads the moments once when the sheet enters composition. Recompositions do not
    // reload them.
    LaunchedEffect(Unit) { momentos = cargarMomentos(context) }

    // Envía la petición y, si hay respuesta, cierra la ficha (salvo que se pida mantenerla abierta).
    fun enviar(cuerpo: JsonObject, mantenerAbierta: Boolean = false, despues: (() -> Unit)? = null) {
        // guardando disables Guardar while the request runs. A null response leaves the sheet
        // open, so the same data can be sent again.
        scope.launch {
            guardando = true
            val respuesta = pedir(cuerpo)
            guardando = false
            if (respuesta != null) {
                despues?.invoke()
                if (!mantenerAbierta) alCerrar()
            }
        }
    }

    @Composable
    fun Campo(
        valor: String,
        etiqueta: String,
        lineas: Int = 1,
        teclado: KeyboardType = KeyboardType.Text,
        alCambiar: (String) -> Unit,
    ) {
        OutlinedTextField(
            value = valor,
            onValueChange = alCambiar,
            label = { Text(etiqueta) },
            minLines = lineas,
            keyboardOptions = KeyboardOptions(keyboardType = teclado),
            colors = colores,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Campo(url, "https://www.hsnstore.com/\u2026", teclado = KeyboardType.Uri) { url = it }
        // Requiring "http" and not leyendo blocks empty links and a second read while one is still
        // pending.
        Button(
            onClick = {
                scope.launch {
                    leyendo = true
                    // The same pedir serves to read the link. Only nombre and marca are taken, and
                    // a missing key keeps the current value.
                    val leido = pedir(Red.obj("url" to url))
                    leyendo = false
                    if (leido != null) {
                        ficha = ficha.copy(
                            nombre = leido.s("nombre") ?: ficha.nombre,
                            marca = leido.s("marca") ?: ficha.marca,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !leyendo && url.startsWith("http"),
            colors = ButtonDefaults.buttonColors(containerColor = ComidaTinta.medio),
        ) {
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                tx(context, if (leyendo) "Leyendo la web\u2026" else "Traer datos y foto"),
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The label and the intent both use this one snapshot of url, so the button opens exactly
        // the text it shows.
        val enlace = url
        if (enlace.startsWith("http")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotonGris(enlace) {
                    // Abre la web en el navegador; si no hay app que la abra, no hace nada.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when LocalContext is not
                        // an Activity.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(enlace)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
        }

        Box {
            BotonGris(ficha.momento) { verMomentos = true }
            DropdownMenu(expanded = verMomentos, onDismissRequest = { verMomentos = false }) {
                // The menu stays empty until cargarMomentos returns. An option without "clave"
                // shows blank and leaves momento unchanged.
                momentos.forEach { opcion ->
                    DropdownMenuItem(
                        text = { Text(opcion.s("clave") ?: "") },
                        onClick = {
                            verMomentos = false
                            ficha = ficha.copy(momento = opcion.s("clave") ?: ficha.momento)
                        },
                    )
                }
            }
        }

        // A new sheet sends accion "crear" with a null id. An existing one sends "actualizar" with
        // its id.
        Button(
            onClick = {
                enviar(
                    Red.obj(
                        "accion" to if (ficha.nuevo) "crear" else "actualizar",
                        "id" to if (ficha.nuevo) null else ficha.id,
                        "nombre" to ficha.nombre,
                        "marca" to ficha.marca,
                        "dosis" to ficha.dosis,
                        "dosisRecomendada" to ficha.dosisRecomendada,
                        "factor" to ficha.factor,
                        "momento" to ficha.momento,
                        "repetible" to ficha.repetible,
                        "ingredientes" to ficha.ingredientes,
                        "notas" to ficha.notas,
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !guardando,
        ) {
            Text(tx(context, "Guardar"))
        }
    }
}

