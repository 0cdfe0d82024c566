package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import java.util.Locale

/**
 * Bottom sheet content of the supplement form: header with cancel/save, web import,
 * photo and web actions, product, dose, timing and composition sections, and the
 * archive and delete actions.
 */
@Composable
private fun ColumnScope.FichaSuplementoHoja(
    context: Context,
    onCerrar: () -> Unit,
    scope: CoroutineScope,
    pedir: suspend (JsonObject) -> JsonObject?,
    sup: MutableState<FichaSup>,
    enviando: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    importar: suspend (JsonObject) -> JsonObject?,
    urlImportar: MutableState<String>,
    colors: TextFieldColors,
    fotoMsg: MutableState<String?>,
    fotos: PedirFotos,
    urlAbrir: MutableState<String>,
    abrirWeb: MutableState<Boolean>,
    menuMomento: MutableState<Boolean>,
    confirmarEliminar: MutableState<Boolean>
) {
    // The whole form scrolls inside the sheet. The 40 dp bottom padding keeps the last actions
    // clear of the sheet's lower edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Box(Modifier.fillMaxWidth()) {
            Text(
                text = tx(context, "Cancelar"),
                modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onCerrar),
                color = ComidaTinta.medio,
                fontSize = 17.sp
            )
            // nuevo is tested before importado. A new form shows "Nuevo suplemento" whatever
            // importado holds, so "Revisa lo importado" only appears for a form that is not new.
            Text(
                text = tx(
                    context,
                    if (sup.value.nuevo) "Nuevo suplemento"
                    else if (sup.value.importado) "Revisa lo importado"
                    else "Editar suplemento"
                ),
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Saving needs a name of at least two characters and no request in flight.
            val puedeGuardar = !enviando.value && sup.value.nombre.trim().length >= 2
            // While a request is in flight, the label becomes an ellipsis. The same enviando flag
            // also turns the click off and the colour grey.
            Text(
                text = if (enviando.value) "\u2026"
                else tx(context, if (sup.value.nuevo) "A\u00f1adir" else "Guardar"),
                modifier = Modifier.align(Alignment.CenterEnd).clickable(enabled = puedeGuardar) {
                    // This never runs while a request is in flight or the trimmed name is shorter
                    // than two characters. The clickable is disabled in those cases, so saving
                    // needs no check of its own.
                    FichaSuplementoGuardar(sup, scope, pedir, onCerrar, enviando, errorMsg)
                },
                color = if (puedeGuardar) ComidaTinta.medio else Tinta.gris,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Import from a product page is only offered while creating a new supplement. Existing
        // ones use the Web button in the photo block instead.
        if (sup.value.nuevo) {
            FichaSuplementoSeccion(
                "Desde la web del producto",
                "Pega la URL de HSN, iHerb, Amazon o la marca. La IA rellena nombre, marca, dosis, composici\u00f3n y foto, y luego lo revisas. O rell\u00e9nalo a mano aqu\u00ed debajo."
            ) {
                FichaSuplementoDesdeWeb(scope, importar, context, urlImportar, colors, enviando, sup, errorMsg, fotoMsg)
            }
        }

        // The photo message shows for both new and existing supplements, because the web import
        // can also set it.
        fotoMsg.value?.let {
            Text(text = it, color = Color(0xFFE67E00), fontSize = 13.sp)
        }

        // The photo, web and "quitar foto" actions only appear for an existing supplement, since
        // their requests send sup.value.id.
        if (!sup.value.nuevo) {
            FichaSuplementoSeccion(null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ComidaImagen(sup.value.fotoUrl, 72.dp, 14.dp, "\ud83d\udc8a")
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The link appears only when webUrl is not null, and it opens that
                            // same value.
                            sup.value.webUrl?.let { webUrl ->
                                Text(
                                    text = tx(context, "ver en la web"),
                                    modifier = Modifier.clickable { FichaSuplementoVerWeb(this, context, webUrl) },
                                    color = ComidaTinta.medio,
                                    fontSize = 12.sp
                                )
                            }
                            // The removal link appears only while a photo is set.
                            if (sup.value.fotoUrl != null) {
                                Text(
                                    text = tx(context, "quitar foto"),
                                    modifier = Modifier.clickable {
                                        FichaSuplementoEnviar(
                                            scope, pedir, onCerrar, enviando, errorMsg,
                                            Red.obj("accion" to "quitarFoto", "id" to sup.value.id),
                                            false
                                        ) {
                                            // Clears fotoUrl in the form state. This also hides
                                            // the "quitar foto" link, because that link only shows
                                            // while fotoUrl is not null.
                                            sup.value = sup.value.copy(fotoUrl = null)
                                        }
                                    },
                                    color = Color.Red,
                                    fontSize = 12.sp
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            BotonGris("\ud83d\udcf7") { fotos.camara() }
                            BotonGris(tx(context, "\ud83d\uddbc\ufe0f Galer\u00eda")) { fotos.galeria(1) }
                            BotonGris(if (enviando.value) "\u2026" else tx(context, "\ud83c\udf10 Web")) {
                                // Prefills the web dialog with the stored product URL, or an empty
                                // string when there is none, before the dialog is opened.
                                urlAbrir.value = sup.value.webUrl ?: ""
                                abrirWeb.value = true
                            }
                        }
                    }
                }
            }
        }

        FichaSuplementoSeccion("Producto") {
            // The trimmed name must be at least two characters long before the header's save
            // action becomes enabled.
            FichaSuplementoCampo(colors, sup.value.nombre, "Nombre (Omega 3)") {
                sup.value = sup.value.copy(nombre = it)
            }
            FichaSuplementoCampo(colors, sup.value.marca, "Marca (HSN)") {
                sup.value = sup.value.copy(marca = it)
            }
        }

        FichaSuplementoSeccion("Dosis") {
            FichaSuplementoCampo(colors, sup.value.dosisRecomendada, "Dosis recomendada (2 c\u00e1psulas)") {
                sup.value = sup.value.copy(dosisRecomendada = it)
            }
            FichaSuplementoCampo(colors, sup.value.dosis, "Tu dosis (1 c\u00e1psula)") {
                sup.value = sup.value.copy(dosis = it)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Whole factors show without decimals; others with up to two, without trailing zeros.
                val factorTexto = if (sup.value.factor % 1.0 == 0.0) {
                    sup.value.factor.toInt().toString()
                } else {
                    // Locale.US always gives a dot as the decimal separator, which the next line
                    // depends on. For example, 1.5 formats as "1.50" and shows as "1.5", while
                    // 0.75 stays "0.75".
                    String.format(Locale.US, "%.2f", sup.value.factor).trimEnd('0')
                }
                // When Idioma.en(context) is false, the dot becomes a comma, so "1.5" shows as
                // "1,5". Only the text changes; the stored factor stays a Double.
                val factorLocal = if (!Idioma.en(context)) factorTexto.replace('.', ',') else factorTexto
                Text(
                    text = fmt(tx(context, "Factor sobre la recomendada: %@"), factorLocal),
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp
                )
                Row(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(ComidaTinta.gris(0.92))
                ) {
                    Box(
                        modifier = Modifier.size(44.dp, 32.dp).clickable {
                            // Lowers by 0.25 but never below 0.1, so 0.25 drops to 0.1 rather than
                            // 0. From 0.1, the + button gives 0.35, so later steps no longer land
                            // on quarters.
                            sup.value = sup.value.copy(factor = maxOf(0.1, sup.value.factor - 0.25))
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Remove, "\u2212")
                    }
                    Box(
                        modifier = Modifier.size(44.dp, 32.dp).clickable {
                            // Raises by 0.25 up to a cap of 4.0. At 3.9, for example, the next
                            // press gives 4.0, not 4.15.
                            sup.value = sup.value.copy(factor = minOf(4.0, sup.value.factor + 0.25))
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Add, "+")
                    }
                }
            }
        }

        FichaSuplementoSeccion("Cu\u00e1ndo") {
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { menuMomento.value = true }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = tx(context, "Momento"),
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp
                    )
                    // Finds the entry of momentos whose s("clave") equals momento. When no entry
                    // matches, or the list is empty, the row shows the raw momento string instead
                    // of a name.
                    val momento = sup.value.momentos.firstOrNull { it.s("clave") == sup.value.momento }
                    Text(
                        text = momento?.s("nombre") ?: sup.value.momento,
                        color = Tinta.gris,
                        fontSize = 16.sp
                    )
                    Icon(Icons.Filled.UnfoldMore, null, Modifier.size(16.dp), Tinta.gris)
                }
                DropdownMenu(
                    expanded = menuMomento.value,
                    onDismissRequest = { menuMomento.value = false },
                    containerColor = Color.White
                ) {
                    for (opcion in sup.value.momentos) {
                        // An option without a "nombre" still appears in the menu, with empty text,
                        // and can still be chosen.
                        DropdownMenuItem(
                            text = { Text(opcion.s("nombre") ?: "") },
                            onClick = { FichaSuplementoElegirMomento(opcion, menuMomento, sup) }
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(text = tx(context, "Se puede volver a a\u00f1adir"), fontSize = 16.sp)
                    Text(
                        text = tx(context, "Si unos d\u00edas lo tomas una vez y otros dos, marca esto."),
                        color = Tinta.gris,
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = sup.value.repetible,
                    onCheckedChange = { sup.value = sup.value.copy(repetible = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Tinta.verdeSelector)
                )
            }
        }

        FichaSuplementoSeccion("Composici\u00f3n y notas") {
            FichaSuplementoCampo(colors, sup.value.ingredientes, "Por dosis: EPA 500 mg, DHA 250 mg\u2026", 3) {
                sup.value = sup.value.copy(ingredientes = it)
            }
            FichaSuplementoCampo(colors, sup.value.notas, "Para qu\u00e9 lo tomas, con comida, avisos\u2026", 2) {
                sup.value = sup.value.copy(notas = it)
            }
        }

        errorMsg.value?.let {
            Text(text = it, color = Color.Red, fontSize = 15.sp)
        }

        if (!sup.value.nuevo) {
            FichaSuplementoSeccion(null) {
                Text(
                    text = tx(context, "\ud83d\udce6 Archivar"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // This call passes no final flag and no update block, unlike the photo
                            // removal, so the archive request uses the function's defaults.
                            FichaSuplementoEnviar(
                                scope, pedir, onCerrar, enviando, errorMsg,
                                Red.obj("accion" to "archivar", "id" to sup.value.id)
                            )
                        }
                        .padding(vertical = 6.dp),
                    color = Color(0xFFE67E00),
                    fontSize = 16.sp
                )
                Text(
                    text = tx(context, "\ud83d\uddd1 Eliminar del todo"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { confirmarEliminar.value = true }
                        .padding(vertical = 6.dp),
                    color = Color.Red,
                    fontSize = 16.sp
                )
                // The wording depends on veces30. When it is above zero, the warning mentions
                // "tomas"; when it is zero, it says "datos". The archive explanation is the same
                // in both.
                Text(
                    text = tx(
                        context,
                        if (sup.value.veces30 > 0)
                            "Archivar lo saca de la lista sin perder ficha ni historial (se puede reactivar). Eliminar lo borra del todo, con sus tomas."
                        else
                            "Archivar lo saca de la lista sin perder ficha ni historial (se puede reactivar). Eliminar lo borra del todo, con sus datos."
                    ),
                    color = Tinta.gris,
                    fontSize = 12.sp
                )
            }
        }
    }
}
