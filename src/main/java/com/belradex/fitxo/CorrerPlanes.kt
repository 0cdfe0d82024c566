/*
 * Shows the training plans for one sport and lets the user start a plan, leave the one in
 * progress, or begin today's session on the phone. CorrerPlanes fetches the plan list from the
 * server and keeps it along with the dialog flags. TarjetaPlanGps draws the plan in progress, and
 * FilaPlanGps draws one row for each other plan. Every change goes through mandar, which posts the
 * chosen plan id (or null to leave) and then increments vuelta so the LaunchedEffect fetches the
 * list again. When prueba is given, it is shown as it is and no request is made.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.math.min

/** Planes de entrenamiento (Gps): empezar otro plan, dejar el que llevas
 *  y hacer la sesión de hoy con el móvil. */
@Composable
fun CorrerPlanes(color: Color, abrir: (String) -> Unit, empezarEnMovil: () -> Unit,
                 prueba: JsonObject? = null, deporte: String = "correr") {
    val en = Idioma.en(LocalContext.current)
    // Starts with prueba, so a supplied object renders at once. Otherwise it stays null and the
    // spinner shows until the first request returns.
    var datos by remember { mutableStateOf(prueba) }
    var fallo by remember { mutableStateOf(false) }
    // Reload counter: each increment restarts the LaunchedEffect below, which fetches the plans
    // again.
    var vuelta by remember { mutableIntStateOf(0) }
    // Plan picked from the list and waiting for confirmation. While it is non-null, the start
    // dialog is shown.
    var planAEmpezar by remember { mutableStateOf<JsonObject?>(null) }
    var dejar by remember { mutableStateOf(false) }
    // True while a mandar request is running. It puts a centred spinner over the content.
    var ocupado by remember { mutableStateOf(false) }
    val alcance = rememberCoroutineScope()

    // On success, fallo is cleared. A failure only sets fallo when nothing has loaded yet, so a
    // failed reload keeps showing the previous list instead of the error screen.
    LaunchedEffect(vuelta) {
        if (prueba != null) return@LaunchedEffect
        try { datos = Red.post("api/movil/gps", Red.obj("accion" to "planes", "tipo" to deporte)); fallo = false }
        catch (e: Exception) { if (datos == null) fallo = true }
    }

    // A null id means leaving the current plan. Errors from the post are swallowed, and in every
    // case the busy flag is cleared and vuelta is incremented, so the screen reloads whatever the
    // server now holds.
    fun mandar(id: String?) {
        ocupado = true
        alcance.launch {
            try { Red.post("api/movil/gps", Red.obj("accion" to "plan", "id" to id)) } catch (e: Throwable) {}
            ocupado = false; vuelta += 1
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(top = 6.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val d = datos
            if (d != null) {
                val entrenamiento = d.o("enCurso")
                if (entrenamiento != null) {
                    // Tiene plan: estado, sesión de hoy, Empezar en el móvil y Dejar
                    val verResumen = entrenamiento.s("pantalla")?.let { destino -> { abrir(destino) } }
                    TarjetaPlanGps(plan = entrenamiento, color = color, en = en,
                        empezarEnMovil = empezarEnMovil, verPantalla = verResumen,
                        dejar = { dejar = true })
                }
                // A finished plan counts as not in progress for the filter and header below.
                val terminado = entrenamiento != null && entrenamiento.b("terminado")
                val idEntrenamiento = entrenamiento?.s("id")
                // Drops the current plan from the list unless it is finished. Example: enCurso has
                // id "a" and is unfinished, planes are a, b and c, so b and c are listed. Once "a"
                // is finished, all three are listed.
                val otros = d.objs("planes").filter { it.s("id") != idEntrenamiento || terminado }

                if (otros.isNotEmpty()) {
                    Text(
                        when {
                            // "Start a plan" when there is no plan in progress or it is finished.
                            // Otherwise the list is headed as other plans.
                            entrenamiento == null || terminado -> if (en) "Start a plan" else "Empieza un plan"
                            else -> if (en) "Other plans" else "Otros planes"
                        }.uppercase(),
                        color = Tinta.grisTexto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp)
                    )
                    // Rows after the first get a divider inset by 58.dp.
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta)) {
                        otros.forEachIndexed { n, plan ->
                            if (n > 0) HorizontalDivider(
                                color = Color(0x14000000),
                                modifier = Modifier.padding(start = 58.dp)
                            )
                            FilaPlanGps(plan) {
                                val destino = plan.s("pantalla")
                                // A plan with a "pantalla" value opens that screen directly, with
                                // no confirmation. Any other plan goes to the start dialog through
                                // planAEmpezar.
                                if (destino != null) abrir(destino) else planAEmpezar = plan
                            }
                        }
                    }
                }

                Text(
                    if (en) "Each plan tells you what's on each day and keeps track. You can do today's session with your phone and switch whenever you like: the plan carries on."
                    else "Cada plan te dice qué toca cada día y lleva la cuenta. La sesión de hoy la puedes hacer con el móvil y cambiar cuando quieras: el plan sigue.",
                    color = Tinta.grisTexto, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )
            } else if (fallo) {
                // Retry increments vuelta, which reruns the request.
                FalloGps(if (en) "Couldn't load the plans." else "No se han podido cargar los planes.") { vuelta += 1 }
            } else {
                Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = color)
                }
            }
        }
        // Drawn after the scrolling column inside the same Box, so it sits on top of the content.
        if (ocupado) CircularProgressIndicator(color = color, modifier = Modifier.align(Alignment.Center))
    }

    // Empezar otro plan: deja el que llevas
    planAEmpezar?.let { plan ->
        val enCurso = datos?.o("enCurso")?.takeIf { !it.b("terminado") }
        val nombre = plan.s("nombre")
        // Confirm clears planAEmpezar before calling mandar, so the dialog closes at once while
        // the busy spinner runs.
        AlertDialog(
            onDismissRequest = { planAEmpezar = null },
            title = { Text(if (en) "Start \"$nombre\"?" else "¿Empezar «$nombre»?") },
            text = if (enCurso == null) null else ({
                val nombreActual = enCurso.s("nombre")
                val hechas = enCurso.entero("hechas"); val total = enCurso.entero("total")
                Text(if (en) "You're on \"$nombreActual\" ($hechas of $total). If you start this one, that one is left."
                     else "Ahora llevas «$nombreActual» ($hechas de $total). Si empiezas este, ese se deja.")
            }),
            confirmButton = {
                TextButton(onClick = { planAEmpezar = null; mandar(plan.s("id")) }) {
                    Text(if (en) "Start" else "Empezar")
                }
            },
            dismissButton = { TextButton(onClick = { planAEmpezar = null }) { Text(if (en) "Cancel" else "Cancelar") } }
        )
    }
    // Confirming calls mandar(null), which asks the server to leave the current plan and then
    // reloads.
    if (dejar) {
        AlertDialog(
            onDismissRequest = { dejar = false },
            title = { Text(if (en) "Leave the plan?" else "¿Dejar el plan?") },
            text = { Text(if (en) "What you've done stays in your history." else "Lo hecho se queda en tu historial.") },
            confirmButton = {
                TextButton(onClick = { dejar = false; mandar(null) }) {
                    Text(if (en) "Leave the plan" else "Dejar el plan", color = Tinta.mal)
                }
            },
            dismissButton = { TextButton(onClick = { dejar = false }) { Text(if (en) "Cancel" else "Cancelar") } }
        )
    }
}

/**
 * Card for the plan in progress. It shows a header with the icon and the step count, a progress
 * bar, today's session with the phone button, and then either the "View plan" link or the leave
 * link.
 */
@Composable
private fun TarjetaPlanGps(plan: JsonObject, color: Color, en: Boolean, empezarEnMovil: () -> Unit, verPantalla: (() -> Unit)?, dejar: () -> Unit) {
    val colorPlan = plan.s("color").colorHex()
    // A missing count becomes 0. The text and the bar below rely on this for their bounds.
    val hechas = plan.entero("hechas") ?: 0
    val total = plan.entero("total") ?: 0
    val terminado = plan.b("terminado")

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(Tinta.tarjeta).background(colorPlan.copy(alpha = 0.06f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(colorPlan), contentAlignment = Alignment.Center) {
                Icon(iconoSF(plan.s("sf")), null, Modifier.size(20.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(plan.s("nombre") ?: "", color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // While the plan is unfinished, this shows the session being done now, not the
                // sessions done. Example: hechas 3, total 12 gives "4 de 12". min keeps it at
                // total once hechas reaches it: 12 of 12 stays "12 de 12", not 13.
                Text(
                    if (terminado) (if (en) "Finished · $total of $total" else "Terminado · $total de $total")
                    else "${plan.s("etiqueta") ?: ""} · ${min(hechas + 1, total)} ${if (en) "of" else "de"} $total",
                    color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 1
                )
            }
        }

        // Barra de progreso
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)).background(Color(0x1A000000))) {
            // The filled bar is skipped when hechas or total is 0, which avoids dividing by zero.
            // The fraction is capped at 1. Example: 3 of 12 fills 0.25 of the width, and 6 of 4
            // fills the whole bar.
            if (hechas > 0 && total > 0) Box(
                Modifier.fillMaxWidth(min(1f, hechas.toFloat() / total)).height(4.dp)
                    .clip(RoundedCornerShape(50)).background(colorPlan)
            )
        }

        val sesion = plan.s("sesion")
        // The session block and the phone button need both a "sesion" value and an unfinished
        // plan. A finished plan shows the closing message instead. An unfinished plan with no
        // session shows neither.
        if (sesion != null && !terminado) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text((if (en) "Today: " else "Hoy: ") + sesion, color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(plan.s("hoyTexto") ?: "", color = Tinta.grisTexto, fontSize = 13.sp)
            }
            Row(
                Modifier.fillMaxWidth().heightIn(min = 46.dp).clip(RoundedCornerShape(50))
                    .background(color).clickable(onClick = empezarEnMovil),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.PhoneAndroid, null, Modifier.size(18.dp), tint = Color.White)
                Text(if (en) "  Start on phone" else "  Empezar en el móvil", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        } else if (terminado) {
            Text(
                if (en) "Plan finished! All $total sessions done." else "¡Plan terminado! Las $total sesiones, hechas.",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
        }

        // A plan with its own screen only gets the "View plan" link. The leave link appears only
        // when there is no such screen and the plan is unfinished.
        if (verPantalla != null) {
            Row(Modifier.fillMaxWidth().heightIn(min = 36.dp).clickable(onClick = verPantalla), verticalAlignment = Alignment.CenterVertically) {
                Text(if (en) "View plan" else "Ver el plan", color = colorPlan, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ChevronRight, null, tint = colorPlan)
            }
        } else if (!terminado) {
            Text(
                if (en) "Leave the plan" else "Dejar el plan",
                color = Tinta.mal, fontSize = 14.sp,
                modifier = Modifier.heightIn(min = 36.dp).clickable(onClick = dejar).padding(top = 8.dp)
            )
        }
    }
}

/**
 * One tappable row in the list of other plans: a coloured icon, the name, the "detalle" text and a
 * chevron. The caller decides what the tap does.
 */
@Composable
private fun FilaPlanGps(plan: JsonObject, onClick: () -> Unit) {
    val colorPlan = plan.s("color").colorHex()
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(34.dp).clip(CircleShape).background(colorPlan), contentAlignment = Alignment.Center) {
            Icon(iconoSF(plan.s("sf")), null, Modifier.size(17.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(plan.s("nombre") ?: "", color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(plan.s("detalle") ?: "", color = Tinta.grisTexto, fontSize = 12.sp)
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Color(0xFFC7C7CC))
    }
}
