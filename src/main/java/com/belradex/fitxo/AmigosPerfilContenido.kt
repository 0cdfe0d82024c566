/*
 * Adds the rows of a friend's profile to a LazyListScope. There is always a header with a back
 * button. If no profile is loaded yet, the rest is a loading or retry block. Otherwise it shows
 * the profile header, the relationship buttons, an optional challenge button, the records, an
 * Activity/Challenges switch and the matching section. All view state comes in as MutableState
 * values held by the caller, so flipping verRetos or listaVertical rebuilds the list on the next
 * composition. Retries and relationship actions launch suspend calls in the caller's scope, and
 * failures of unfollow or remove-follower land in error.
 */
package com.belradex.fitxo

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Contenido de la lista del perfil de un amigo: cabecera, records, pestañas
// Actividad / Retos, rutas y entradas del muro.
private fun LazyListScope.contenidoPerfilPA(
    pa: PerfilPA?, navegador: Navegador, esEs: Boolean, scope: CoroutineScope, miId: String,
    cargando: MutableState<Boolean>, amigoId: String,
    entrenos: MutableState<List<Map<String, Any?>>>, sets: MutableState<List<Map<String, Any?>>>,
    rutasLecturas: MutableState<List<Map<String, Any?>>>,
    rutasHist: MutableState<Map<String, List<Map<String, Any?>>>>,
    error: MutableState<String?>,
    rawSegmentos: MutableState<List<Map<String, Any?>>>,
    calLino: MutableState<Map<String, Any?>?>,
    verRetos: MutableState<Boolean>, listaVertical: MutableState<Boolean>,
    entradaVistas: MutableState<List<EntradaMuro>>, vistoFin: MutableState<Boolean>
) {
    // The back header is added before the null check, so it shows while loading and after a
    // failure too.
    item {
        ProfileSectionHeader(
            title = textoSegunIdioma(esEs, "Perfil", "Profile"),
            showBack = true,
            onBack = { navegador.atras() }
        )
    }

    // Estados: cargando / error / vacío.
    if (pa == null) {
        // When there is no profile, one item shows a spinner while cargando is true. Otherwise it
        // shows the error text, or a default when error is null, plus a retry button.
        item {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (cargando.value) {
                    CircularProgressIndicator(strokeWidth = 2.5.dp, modifier = Modifier.size(28.dp), color = Tinta.negro)
                } else {
                    Text(textoSegunIdioma(esEs, error.value ?: "No hay nada que ver.", error.value ?: "Nothing to see."), color = PRETINT, fontSize = 13.sp)
                    // Retry reruns cargarPerfilPA with the same cargando, error and rawSegmentos
                    // states. This block then follows its progress through recomposition.
                    TextButton(onClick = {
                        scope.launch { cargarPerfilPA(amigoId, cargando, error, rawSegmentos) }
                    }) { Text(textoSegunIdioma(esEs, "Reintentar", "Retry"), color = Tinta.negro, fontSize = 13.sp) }
                }
            }
        }
        // Returning here leaves only the header and the status item. Nothing below runs until pa
        // is non-null, so later code can read pa freely.
        return
    }

    // Cabecera del perfil.
    item {
        // The column holds the stats, avatar and tags, an optional bio and the buttons chosen by
        // pa.estado. Any state not named in the when, including unknown values, falls to the last
        // button, labelled Invite or Follow depending on conexionConAxl.
        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The stats come first and the avatar block second. Top alignment keeps the stat
            // numbers level with the top of the name block.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // ambito is non-null only for coach accounts. It produces the coach tag and also
                // decides below whether the student tag is shown instead.
                val ambito = if (pa.esCoach) textoSegunIdioma(esEs, "Cuenta de coach", "Coach account") else null

                // Local composable for one stat: a bold value over a small caption. It is used
                // only for the weeks and days counts.
                @Composable
                fun Chico(big: String, small: String) = Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(big, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Tinta.negro)
                    Text(small, fontSize = 10.sp, color = PRETINT, fontWeight = FontWeight.SemiBold)
                }
                Chico("${pa.semanas}", textoSegunIdioma(esEs, "sem.", "wks"))
                Chico("${pa.dias7}", textoSegunIdioma(esEs, "días", "days"))
                // This weighted row takes the width left after the two stat columns. Its trailing
                // weighted spacer keeps the avatar and name at the start of that space.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AvatarAdeco(iniciales = pa.iniciales, tamDp = 40.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(pa.corto, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Tinta.negro)
                            // Local composable for an outlined tag in the sh8 shape. The coach
                            // tag, lineage tags and role tag all use it.
                            @Composable
                            fun etiqueta(rot: String) {
                                Text(
                                    rot, fontSize = 9.sp, fontWeight = FontWeight.Black, color = Tinta.negro,
                                    letterSpacing = 0.5.sp,
                                    modifier = Modifier
                                        .border(BorderStroke(1.5.dp, Tinta.negro), sh8)
                                        .padding(horizontal = 6.dp, vertical = 2.dp)
                                )
                            }
                            // Tags appear in a fixed order: the coach tag, then one tag per
                            // lineage, then the role tag.
                            ambito?.let { etiqueta(it) }
                            // Linajes de coach heredados, como C:linaje.
                            pa.antepasados.forEach { a ->
                                val n = coachDe(a)
                                // Ancestors whose coachDe value is empty get no tag. For example,
                                // three ancestors with one empty name give two "C:" tags.
                                if (n.isNotEmpty()) etiqueta("C:$n")
                            }
                            // A non-coach profile always gets the student role tag, and a coach
                            // profile never does.
                            if (ambito == null) etiqueta(roleLabel(ROL_ALUMNO, esEs))
                        }
                        Text(pa.usuario, fontSize = 12.sp, color = PRETINT, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
            // The bio line is added only when pa.bio is non-null; no placeholder is shown
            // otherwise.
            pa.bio?.let {
                Text(it, fontSize = 13.sp, color = Tinta.negro, lineHeight = 18.sp)
            }
            // Botones según la relación con el amigo.
            when (pa.estado) {
                "pendiente" -> Box(
                    modifier = Modifier.fillMaxWidth().clip(sh14).border(BorderStroke(1.5.dp, Tinta.negro), sh14),
                    contentAlignment = Alignment.Center
                ) { Text(textoSegunIdioma(esEs, "Solicitud enviada", "Request sent"), fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp)) }
                "entrante" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Aceptar solicitud de ${pa.corto}", "Accept ${pa.corto}'s request"), primario = true,
                    onClick = { scope.launch { aceptarSolicitudPA(amigoId) } }
                )
                "acceso" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Aceptar acceso de ${pa.corto}", "Accept ${pa.corto}'s access"), primario = true,
                    onClick = { scope.launch { aceptarSolicitudAccesoMiro(amigoId) } }
                )
                "amigo" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Dejar de seguir", "Unfollow"), primario = false,
                    onClick = { scope.launch {
                        // Any exception from deleting the links or updating the followed set
                        // becomes a message in error through MiroCore.motivoError. The status area
                        // shows it only while pa is null.
                        try {
                            if (pa.misLazos.isNotEmpty()) {
                                // Each stored link reference is deleted first, and then amigoId is
                                // removed from the followed set. With no references, both steps
                                // are skipped.
                                pa.misLazos.forEach { ref -> eliminarDocPorRefPA(ref) }
                                YoRepoPA.mutarSeguidos(amigoId, quitar = true)
                            }
                            // The AdminMirador unfollow request runs whether or not misLazos is
                            // empty. Its failure is swallowed, so it never overwrites error.
                            try { AdminMirador.pedirDejarSeguir(amigoId) } catch (_: Exception) {}
                        } catch (e: Exception) { error.value = MiroCore.motivoError(e) }
                    } }
                )
                "dejar_de_seguirme" -> OutlinedButton(
                    onClick = { scope.launch {
                        // A failed remove-follower request is turned into a message in error.
                        // Nothing else changes locally.
                        try { AdminMirador.pedirDejarSeguirme(amigoId) } catch (e: Exception) { error.value = MiroCore.motivoError(e) }
                    } },
                    shape = sh12, modifier = Modifier.fillMaxWidth(), border = BorderStroke(0.5.dp, Tinta.negro10),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Tinta.negro05)
                ) { Text(textoSegunIdioma(esEs, "Deja de seguirte", "Remove follower"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = PRETINT) }
                "bloqueado" -> com.belradex.fitxo.BotonAdeco(
                    texto = textoSegunIdioma(esEs, "Desbloquear", "Unblock"), primario = true, onClick = { scope.launch { desbloquearPA(amigoId) } }
                )
                else -> com.belradex.fitxo.BotonAdeco(
                    texto = if (conexionConAxl(pa)) textoSegunIdioma(esEs, "Invitar a ser tu amigo", "Invite as a friend") else textoSegunIdioma(esEs, "Seguir", "Follow"), primario = true,
                    onClick = { scope.launch { requestFollowPA(amigoId) } }
                )
            }
            // The block button appears only in the "amigo" state, below the unfollow button from
            // the when above.
            if (pa.estado == "amigo") {
                OutlinedButton(
                    onClick = { scope.launch { bloquearPA(amigoId) } },
                    shape = sh12, modifier = Modifier.fillMaxWidth(), border = BorderStroke(0.5.dp, Tinta.negro10),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Tinta.negro05)
                ) { Text(textoSegunIdioma(esEs, "Bloquear", "Block"), fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = PRETINT) }
            }
        }
    }

    // Botón "Retar a X", sólo entre amigos.
    val rutaRetar = rutaRetarPA(pa)
    // The challenge item needs both the "amigo" state and a non-null route from rutaRetarPA. A
    // null route hides it even between friends.
    if (pa.estado == "amigo" && rutaRetar != null) item {
        com.belradex.fitxo.BotonAdeco(
            texto = textoSegunIdioma(esEs, "Retar a ${pa.corto}", "Challenge ${pa.corto}"),
            primario = true,
            onClick = { navegador.abrir(rutaRetar) },
            modifier = Modifier.padding(horizontal = 16.dp)
        )
    }

    // Records públicos, sólo si hay alguno.
    if (pa.recordsGym != null || pa.recordsCorrer != null) item {
        // Each records button has weight 1f. One set of records fills the row alone; two sets
        // split it evenly.
        Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The two records routes differ only in the que parameter, gym or correr, with amigoId
            // in the path.
            pa.recordsGym?.let { g -> BotonRecordsPA(g, Modifier.weight(1f), { navegador.abrir("/amigos/records/$amigoId?que=gym") }) }
            pa.recordsCorrer?.let { c -> BotonRecordsPA(c, Modifier.weight(1f), { navegador.abrir("/amigos/records/$amigoId?que=correr") }) }
        }
    }

    // Interruptor Actividad / Retos (con el botón del feed a su derecha).
    item {
        Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(modifier = Modifier.weight(1f)) {
                val pestanas = listOf(
                    textoSegunIdioma(esEs, "Actividad", "Activity"),
                    textoSegunIdioma(esEs, "Retos", "Challenges")
                )
                // BarraSeleccion gets index 1 for Challenges and 0 for Activity. The callback sets
                // verRetos true only when index 1 is picked, so any other index means Activity.
                BarraSeleccion(pestanas, if (verRetos.value) 1 else 0, { verRetos.value = it == 1 })
            }
            // Botón del feed (lista/cuadrícula) a la derecha.
            if (!verRetos.value) {
                Spacer(Modifier.width(8.dp))
                // Tapping the circle flips listaVertical. The icon and its content description
                // follow the current value.
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.7f)).clickable { listaVertical.value = !listaVertical.value },
                    contentAlignment = Alignment.Center
                ) { Icon(imageVector = if (listaVertical.value) Icons.AutoMirrored.Filled.List else Icons.Filled.GridView, contentDescription = if (listaVertical.value) textoSegunIdioma(esEs, "Ver en lista", "List view") else textoSegunIdioma(esEs, "Ver en cuadrícula", "Grid view"), tint = Tinta.negro) }
            }
        }
    }

    // Sección Retos compartidos.
    if (verRetos.value) {
        // With no shared challenges, the message is pa.retosTexto when present. Otherwise the text
        // depends on pa.amigo, inviting friends to start a challenge.
        if (pa.retos.isEmpty()) item { VacioPA(pa.retosTexto ?: (if (pa.amigo) textoSegunIdioma(esEs, "Aún no tenéis ningún reto juntos. Toca «Retar a ${pa.corto}» para empezar uno.", "You don't have any challenges together yet. Tap \"Challenge ${pa.corto}\" to start one.") else textoSegunIdioma(esEs, "No tenéis retos en común.", "You have no challenges in common."))) }
        // items over an empty list adds nothing, so the empty message is the only content in that
        // case.
        items(pa.retos) { r -> RetoMuroCompartidoCard(reto = r, miCorreo = null, navegador = navegador) }
    } else {

    // Sección Rutas: sus trazados.
    if (pa.rutas.isNotEmpty()) {
        // The routes title is added only when there is at least one route, so no empty heading
        // appears.
        item {
            Text(textoSegunIdioma(esEs, "Sus rutas", "Their routes"), modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        // Each route reading gets its own card item, placed before the feed entries.
        items(pa.rutas) { ruta ->
            RutaCardAdeco(lectura = ruta)
        }
    }

    // Entradas (feed): en cuadrícula de dos columnas o en lista.
    if (listaVertical.value) {
        // When listaVertical is true, entries are grouped in pairs, one row per pair. For example,
        // 5 entries give rows of 2, 2 and 1.
        items(pa.entradas.chunked(2)) { fila ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each card has weight 1f. On a one-card row, the empty weighted Box after it
                // keeps that card at half width.
                fila.forEach { e -> Box(modifier = Modifier.weight(1f)) { TarjetaSesionPA(e, navegador = navegador) } }
                // Hueco del tamaño de media tarjeta si la fila es impar.
                if (fila.size == 1) Box(modifier = Modifier.weight(1f))
            }
        }
    } else {
        // Otherwise each entry is one item keyed by its id. Ids must be unique, because duplicate
        // keys make the lazy list fail.
        items(pa.entradas, key = { it.id }) { ese ->
            TarjetaSesionPA(ese, esEs, navegador)
        }
    }
    // This runs after both layouts. An empty entry list adds no rows there, so this message is the
    // only feed content. pa.texto overrides the default text.
    if (pa.entradas.isEmpty()) item { VacioPA(pa.texto ?: textoSegunIdioma(
                                                    esEs,
                                                    "Estos días no hay entrenos suyos que puedas ver.",
                                                    "There are no workouts of theirs you can see right now."
                                                )) }
    } // cierre muro/retos
}
