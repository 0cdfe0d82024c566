/*
 * Draws the body of the «Cómo se calcula» sheet as a padded column: a bold title, a grey
 * explanatory paragraph and, only when `info` holds an "afinidad" entry, a gauge built from it.
 * The rest defines lookup tables of feeling faces and reasons, each reason carrying a feeling
 * score.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** Contenido de la hoja «Cómo se calcula». */
@Composable
private fun contenidoHoja(info: JsonObject, abierto: MutableState<Boolean>) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp)) {
        Text(trS("Cómo se calcula"), color = TonoSalud.tinta, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(
            trS("Cada tres a cinco minutos el reloj recalcula cómo estas tres cosas están repartidas entre sí. Cuando una tira más que las otras, la tabla se inclina y lo marca en casa. Pasar esa línea es el aviso de sobreentrenar."),
            color = TonoSalud.gris,
            fontSize = 13.5.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
        )
        // The gauge is drawn only when this lookup is non-null; otherwise the sheet shows just the
        // title and the text.
        info.o("afinidad")?.let { a ->
            val leyenda = trS("evitas la carga") + " ←   1:1   → " + trS("buscas la carga")
            // A missing "clima" becomes "", and the `takeIf` below turns any blank value into a
            // null footer, so no empty footer line is shown.
            val vivo = info.s("clima").orEmpty()
            // `Locale.US` keeps the decimal point whatever the device language. For example, 1.5
            // is shown as "1.50:1", not "1,50:1".
            SaludTacometroTablero(
                relleno = 0.dp,
                general = a.d("v"),
                recorrido = 2.0,
                minorEsCritico = false,
                onRangoDeseado = null,
                texto = { v -> "%.2f:1".format(Locale.US, v) },
                leyenda = leyenda,
                pie = vivo.takeIf { it.isNotBlank() },
                modifier = Modifier
            )
        }
    }
}

// Reasons offered in the reason chooser.
private val MOTIVOS_REGULAR: List<Motivo> = listOf(
    Motivo("resaca", "Resaca", "#10B981", SaludIcono.Cerca),
    Motivo("estres", "Estrés", "#F59E0B", SaludIcono.Estrella),
    Motivo("sueno", "Mal sueño", "#8B5CF6", SaludIcono.Moon),
    Motivo("moral", "Moral baja", "#FB6F92", SaludIcono.Chart),
    Motivo("viaje", "Viaje", "#06B6D4", SaludIcono.Flecha),
    Motivo("resfriado", "Resfriado", "#EF4444", SaludIcono.Circulo),
)

enum class SaludIcono { Cerca, Estrella, Moon, Chart, Flecha, Circulo, Rayo, Check, Optimo, Recarga }

private val CARAS_SENSACION = listOf(1 to "Mal", 2 to "Regular", 3 to "Bien", 4 to "Motivado")
/**
 * Adds score 5, "Excelente", to the four faces above, so any score from 1 to 5 resolves to a
 * label.
 */
private val CARAS_SENSACION_TODAS = mapOf(1 to "Mal", 2 to "Regular", 3 to "Bien", 4 to "Motivado", 5 to "Excelente")

/**
 * `sensacion` is a face score. The values used below, 2 to 4, are keys in both face maps.
 */
data class Motivo(
    val id: String,
    val corto: String,
    val sensacion: Int,
)

private val MOTIVOS_SENSACION = listOf(
    Motivo("con_energia", "Con energía", 4),
    Motivo("cansado", "Cansado", 2),
    Motivo("estresado", "Estresado", 2),
    Motivo("mal_dormido", "Mal dormido", 2),
    Motivo("relajado", "Relajado", 3),
    Motivo("?", "?", 3),
)
