package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.serialization.json.JsonObject

// Content of the workout share sheet: the workout title and date, the share zone,
// the error state with retry, and the loading indicator.
@Composable
private fun ColumnScope.HojaCompartirEntrenoContent(
    texto: String,
    onStartShare: () -> Unit,
    onFinishShare: (String) -> Unit,
    entrenoState: MutableState<JsonObject?>,
    errorState: MutableState<Boolean>,
    retryCountState: MutableState<Int>,
) {
    val entreno = entrenoOf(entrenoState)
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 30.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Falls back to the generic label while loading, on error, or when the workout has no
            // title.
            Text(
                text = entreno?.s("titulo") ?: tPA("Compartir", "Share"),
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty date is skipped so no blank line appears; Locale.ROOT keeps the
            // capitalisation independent of the device language, e.g. "lunes 3" becomes "Lunes 3".
            entreno?.s("fecha")?.takeIf { it.isNotEmpty() }?.let { fecha ->
                Text(
                    text = fecha.replaceFirstChar { it.uppercase(Locale.ROOT) },
                    fontSize = 15.sp,
                    color = Tinta.grisTexto,
                )
            }
        }

        // Order matters: a loaded workout wins over the error flag, so a stale error never hides
        // content, and the spinner shows only when there is neither.
        if (entreno != null) {
            ZonaCompartirPA(texto, entreno) {
                // Both callbacks run together, start first, once the zone hands back its string.
                onStartShare()
                onFinishShare(it)
            }
        } else if (hasError(errorState)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(tPA("No he podido abrir el entreno.", "Couldn't open the workout."), fontWeight = FontWeight.SemiBold)
                // Retry only increments the shared counter; this sheet neither reloads nor clears
                // errorState itself.
                TextButton({ setRetryCount(retryCountState, retryCountOf(retryCountState) + 1) }) {
                    Text(tPA("Reintentar", "Retry"))
                }
            }
        } else {
            Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
    }
}
