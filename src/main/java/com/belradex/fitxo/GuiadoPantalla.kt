package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** Circuito guiado de una sesión por tiempo: trabajo y descanso con cuenta atrás y voz, vuelta a vuelta. */
@Composable
fun GuiadoPantalla(s: JsonObject, acciones: AccionesGuiado) {
    val ctx = LocalContext.current
    val en = Idioma.en(ctx)
    val vozEn = remember { GpsGrabadora.vozIngles(ctx) }
    val view = LocalView.current
    var pasos by remember { mutableStateOf(GuiadoLogica.construir(s.objs("ejercicios"), 0)) }
    var indice by remember { mutableIntStateOf(0) }
    var fase by remember { mutableStateOf(if (pasos.isEmpty()) FaseGuiado.FIN else FaseGuiado.PREPARADOS) }
    val fin = remember { mutableLongStateOf(System.currentTimeMillis() + 10_000) }
    var pausado by remember { mutableStateOf(false) }
    val pausaResto = remember { mutableStateOf(0.0) }
    val saliendo = remember { mutableStateOf(false) }
    val pausadoAlSalir = remember { mutableStateOf(false) }
    var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val dichos = remember { mutableSetOf<String>() }
    var repetido by remember { mutableStateOf(false) }
    fun decir(f: String) = GuiadoVoz.decir(ctx, f, vozEn)
    fun resto() = ((fin.longValue - System.currentTimeMillis()) / 1000.0).coerceAtLeast(0.0)

    DisposableEffect(Unit) {
        view.keepScreenOn = true
        GuiadoPantallaDisposable(view, false, ctx)
    }
    DisposableEffect(Unit) {
        GymVoz.enGuiado = true
        onDispose { GymVoz.enGuiado = false }
    }

    fun empezarTrabajo(i: Int) {
        indice = i; fase = FaseGuiado.TRABAJO; dichos.clear()
        fin.longValue = System.currentTimeMillis() + pasos[i].segundos * 1000L
        decir(GuiadoLogica.vamos(GuiadoLogica.nombreVoz(pasos[i], vozEn), vozEn))
    }
    // Cierra la fase en curso y pasa a la siguiente.
    fun avanzar() {
        when (fase) {
            FaseGuiado.PREPARADOS -> empezarTrabajo(indice)
            FaseGuiado.TRABAJO -> {
                val p = pasos[indice]
                acciones.hecha(p.id, p.segundos)
                val sig = pasos.getOrNull(indice + 1)
                when {
                    sig == null -> { fase = FaseGuiado.FIN; decir(GuiadoLogica.terminado(vozEn)) }
                    p.descanso > 0 -> {
                        fase = FaseGuiado.DESCANSO; dichos.clear()
                        fin.longValue = System.currentTimeMillis() + p.descanso * 1000L
                        decir(if (p.lado == "derecha") GuiadoLogica.cambiaDeLado(vozEn)
                            else GuiadoLogica.descanso(GuiadoLogica.nombreVoz(sig, vozEn), sig.vuelta.takeIf { it != p.vuelta }, vozEn))
                    }
                    else -> empezarTrabajo(indice + 1)
                }
            }
            FaseGuiado.DESCANSO -> empezarTrabajo(indice + 1)
            FaseGuiado.FIN -> {}
        }
    }

    LaunchedEffect(pasos) {
        pasos.firstOrNull()?.let {
            val nombre = GuiadoLogica.nombreVoz(it, vozEn)
            decir(if (repetido) GuiadoLogica.desdeElPrincipio(nombre, vozEn) else GuiadoLogica.preparate(nombre, it.segundos, vozEn))
        }
        while (fase != FaseGuiado.FIN) {
            delay(200)
            ahora = System.currentTimeMillis()
            if (pausado || saliendo.value) continue
            val r = resto()
            val seg = kotlin.math.ceil(r).toInt()
            // Cuenta atrás de los tres últimos segundos y la mitad del trabajo, una vez cada una.
            if (seg in 1..3 && dichos.add("c$seg")) decir(GuiadoLogica.cuentaAtras(seg, vozEn))
            if (fase == FaseGuiado.TRABAJO && pasos[indice].segundos >= 20 && r <= pasos[indice].segundos / 2.0 && dichos.add("mitad"))
                decir(GuiadoLogica.mitad(vozEn))
            if (r <= 0.0) avanzar()
        }
    }

    fun pedirSalir() {
        pausadoAlSalir.value = pausado
        if (!pausado) pausaResto.value = resto()
        saliendo.value = true
        decir(GuiadoLogica.animoSalir(vozEn))
    }
    BackHandler { if (fase == FaseGuiado.FIN) acciones.cerrar() else pedirSalir() }

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(trE("Guiado", "Guided"), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Tinta.grisTexto)
                CirculoCristal(Icons.Filled.Close, Tinta.grisTexto) { if (fase == FaseGuiado.FIN) acciones.cerrar() else pedirSalir() }
            }
            val p = pasos.getOrNull(indice)
            if (fase == FaseGuiado.FIN || p == null) {
                Text(trE("¡Entreno terminado!", "Workout complete!"), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                BotonCristal(trE("Terminar la sesión", "Finish the session"), onClick = acciones.acabar)
                BotonCristal(trE("Otra vez desde el principio", "Again from the top")) {
                    pasos = GuiadoLogica.construir(s.objs("ejercicios"), 0, todas = true)
                    indice = 0; fase = FaseGuiado.PREPARADOS; dichos.clear()
                    fin.longValue = System.currentTimeMillis() + 10_000
                    repetido = true
                }
                return@Column
            }
            Text(when (fase) {
                FaseGuiado.PREPARADOS -> trE("Prepárate", "Get ready")
                FaseGuiado.DESCANSO -> trE("Descanso", "Rest")
                else -> trE("¡Vamos!", "Go!")
            }, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = if (fase == FaseGuiado.TRABAJO) Tinta.turquesa else Tinta.aviso)
            // En el descanso se enseña el ejercicio que viene.
            val visto = if (fase == FaseGuiado.DESCANSO) pasos.getOrNull(indice + 1) ?: p else p
            FotoEntrenar(visto.ejercicio.s("foto"), Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(22.dp)))
            Text(GuiadoLogica.nombre(visto, en), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(GuiadoLogica.mmss(kotlin.math.ceil(if (pausado || saliendo.value) pausaResto.value else ((fin.longValue - ahora) / 1000.0).coerceAtLeast(0.0)).toInt()),
                fontSize = 64.sp, fontWeight = FontWeight.Black)
            Text((if (en) "Round %d of %d" else "Vuelta %d de %d").format(visto.vuelta, visto.vueltas), color = Tinta.grisTexto, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                BotonGuiado(Icons.Filled.SkipPrevious, trE("Atrás", "Back")) {
                    // Vuelve al paso anterior y lo desmarca.
                    if (indice > 0) {
                        if (fase == FaseGuiado.DESCANSO) pasos[indice].let { acciones.deshacer(it.id, it.segundos) }
                        pasos[indice - 1].let { acciones.deshacer(it.id, it.segundos) }; empezarTrabajo(indice - 1)
                        if (pausado) pausaResto.value = resto()
                    }
                }
                BotonGuiado(if (pausado) Icons.Filled.PlayArrow else Icons.Filled.Pause, if (pausado) trE("Seguir", "Resume") else trE("Pausa", "Pause")) {
                    if (pausado) { fin.longValue = System.currentTimeMillis() + (pausaResto.value * 1000).toLong(); decir(GuiadoLogica.seguimos(vozEn)) }
                    else { pausaResto.value = resto(); decir(GuiadoLogica.pausa(vozEn)) }
                    pausado = !pausado
                }
                BotonGuiado(Icons.Filled.SkipNext, trE("Saltar", "Skip")) { avanzar(); if (pausado) pausaResto.value = resto() }
            }
        }
    }

    if (saliendo.value) AlertDialog(
        onDismissRequest = GuiadoPantallaSeguirTrasSalir(saliendo, pausaResto, pausadoAlSalir, fin),
        title = { Text(trE("¡Espera! Puedes hacerlo", "Wait! You can do it")) },
        text = {
            Column {
                TextButton(onClick = { saliendo.value = false; acciones.salirGuardando() }) { Text(trE("Guardar y terminar", "Save and finish")) }
                TextButton(onClick = { saliendo.value = false; acciones.cerrar() }) { Text(trE("Salir del guiado", "Leave guided mode")) }
                TextButton(onClick = { saliendo.value = false; acciones.descartar() }) { Text(trE("Descartar la sesión", "Discard the session"), color = Tinta.mal) }
            }
        },
        confirmButton = { TextButton(onClick = GuiadoPantallaSeguirTrasSalir(saliendo, pausaResto, pausadoAlSalir, fin)) { Text(trE("Seguir", "Keep going")) } },
    )
}

/** Vuelve del aviso de salir: si no estaba en pausa, el tramo sigue donde se quedó. */
internal fun seguirTrasSalir(saliendo: MutableState<Boolean>, pausaResto: MutableState<Double>,
                             pausadoAlSalir: MutableState<Boolean>, fin: MutableLongState) {
    saliendo.value = false
    if (!pausadoAlSalir.value) fin.longValue = System.currentTimeMillis() + (pausaResto.value * 1000).toLong()
}

@Composable
private fun BotonGuiado(icono: androidx.compose.ui.graphics.vector.ImageVector, texto: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        CirculoCristal(icono, Tinta.turquesa, onClick = onClick)
        Text(texto, color = Tinta.grisTexto, fontSize = 12.sp)
    }
}
