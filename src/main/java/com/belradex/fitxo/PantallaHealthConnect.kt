/*
 * Health Connect settings screen showing availability, how many of the requested read permissions
 * are granted, the background permission and the last sync time. It also shows a health-data
 * consent card while consent is still missing, plus buttons to request permissions and to sync
 * now. All status is recomputed in one effect keyed on the vuelta counter. vuelta is bumped on
 * every resume and after consent, and it is also handed to pantallaPedir and pantallaSincronizar.
 * trabajando drives a spinner while those tasks run, and aviso holds a message shown under the
 * buttons.
 */
package com.belradex.fitxo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Ajustes → Health Connect: estado de la conexión, permisos de lectura (también en segundo plano),
 * consentimiento de datos de salud y sincronizar ahora los últimos 7 días.
 */
@Composable
fun PantallaHealthConnect(nav: Navegador) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    val scope = rememberCoroutineScope()
    val vuelta = remember { mutableIntStateOf(0) }
    val trabajando = remember { mutableStateOf(false) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val estado = remember { mutableStateOf<EstadoHealthConnect?>(null) }
    // Consent is read once at first composition, so the card shows correctly before the first
    // effect run.
    val falta = remember { mutableStateOf(HealthConnectConsentimiento.falta(c)) }
    // El estado se vuelve a leer al volver a la pantalla (ON_RESUME) y tras cada acción.
    LaunchedEffect(vuelta.intValue) {
        // A missing client, a null controller or a thrown exception all count as no granted
        // permissions.
        val concedidos = runCatching { HealthConnectLector.cliente(c)?.permissionController?.getGrantedPermissions() }
            .getOrNull() ?: emptySet()
        // Intersecting with the requested set counts only this screen's permissions. For example,
        // 3 of 5 requested granted plus unrelated grants gives 3.
        estado.value = EstadoHealthConnect(
            HealthConnectLector.disponible(c), (concedidos intersect HealthConnectLector.permisos).size,
            HealthConnectLector.permisos.size, HealthConnectLector.PERMISO_FONDO in concedidos, HealthConnectSincronizar.ultima(c),
        )
        // Consent is re-read on every refresh, so the card hides once falta returns false.
        falta.value = HealthConnectConsentimiento.falta(c)
    }
    // The callback ignores the returned grant set; it turns on the spinner and hands off to
    // pantallaPedir.
    val pedir = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        trabajando.value = true
        scope.launch { pantallaPedir(c, trabajando, vuelta) }
    }
    val ciclo = LocalLifecycleOwner.current
    // The observer is tied to the current lifecycle owner and removed on dispose. Every ON_RESUME,
    // including coming back from another screen or app, triggers a fresh status read.
    DisposableEffect(ciclo) {
        val observador = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vuelta.intValue++ }
        ciclo.lifecycle.addObserver(observador)
        onDispose { ciclo.lifecycle.removeObserver(observador) }
    }
    FondoFitXO {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(horizontal = 16.dp).padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            CabeceraEntrenar("Health Connect", nav.atras)
            estado.value?.let { e ->
                Tarjeta {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The not-installed state takes precedence; only an installed client is
                        // labelled connected or not connected.
                        FilaEstadoHC(tx(en, "Health Connect", "Health Connect"),
                            if (!e.instalado) tx(en, "No disponible", "Not available") else if (e.conectado) tx(en, "Conectado", "Connected") else tx(en, "Sin conectar", "Not connected"))
                        FilaEstadoHC(tx(en, "Permisos", "Permissions"), tx(en, "${e.concedidos} de ${e.total}", "${e.concedidos} of ${e.total}"))
                        FilaEstadoHC(tx(en, "En segundo plano", "In the background"), if (e.fondo) tx(en, "Sí", "Yes") else tx(en, "No", "No"))
                        // ultima is treated as epoch milliseconds. Any value above 0 is shown as a
                        // short date and time in English or Spain Spanish; 0 or below reads Never.
                        FilaEstadoHC(tx(en, "Última sincronización", "Last sync"),
                            if (e.ultima > 0) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, if (en) Locale.ENGLISH else Locale("es", "ES")).format(Date(e.ultima))
                            else tx(en, "Nunca", "Never"))
                    }
                }
            }
            if (falta.value) Tarjeta {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tx(en, "Tus datos de salud", "Your health data"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        tx(en, "Para leer de Health Connect tus pasos, sueño, pulso o peso necesitamos tu consentimiento expreso para tratar datos de salud.",
                            "To read your steps, sleep, heart rate or weight from Health Connect we need your explicit consent to process health data."),
                        color = Tinta.grisTexto, fontSize = 14.sp,
                    )
                    // aceptar returns an error text or null. Only null triggers alEntrar, and any
                    // error lands in aviso. Either way the spinner stops and vuelta is bumped,
                    // which re-reads consent.
                    BotonCristalEstandar(tx(en, "Acepto", "I agree"), Icons.Filled.VerifiedUser, Tinta.turquesa) {
                        trabajando.value = true
                        scope.launch {
                            val error = HealthConnectConsentimiento.aceptar(c, en)
                            aviso.value = error
                            if (error == null) HealthConnectSincronizar.alEntrar(c)
                            trabajando.value = false
                            vuelta.intValue++
                        }
                    }
                }
            }
            // The old message is cleared, and the read permissions and the background permission
            // are requested together in one system request.
            BotonCristalEstandar(tx(en, "Conectar", "Connect"), Icons.Filled.Favorite, AZUL_HC) {
                aviso.value = null
                pedir.launch(HealthConnectLector.permisos + HealthConnectLector.PERMISO_FONDO)
            }
            // The spinner is set before launching; pantallaSincronizar receives the states it
            // needs to report a message and trigger a refresh.
            BotonCristalEstandar(tx(en, "Sincronizar ahora", "Sync now"), Icons.Filled.Sync, Tinta.turquesa) {
                aviso.value = null
                trabajando.value = true
                scope.launch { pantallaSincronizar(c, trabajando, en, aviso, vuelta) }
            }
            if (trabajando.value) CircularProgressIndicator(color = Tinta.turquesa, modifier = Modifier.align(Alignment.CenterHorizontally))
            aviso.value?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp, modifier = Modifier.fillMaxWidth()) }
        }
    }
}

private val AZUL_HC = Color(0xFF1A73E8)

@Composable
private fun FilaEstadoHC(que: String, valor: String) {
    // The weighted label takes the free width, so the value sits at the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(que, color = Tinta.grisTexto, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(valor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
