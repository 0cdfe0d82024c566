package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Action of the follow button on a public profile.
private fun accionSeguirPerfil(
    perfil: PerfilPA,
    idPerfil: String,
    seguirHecho: MutableState<Boolean>,
    scope: CoroutineScope,
    usuario: String,
    cargando: MutableState<Boolean>,
    enEspanol: Boolean,
    mensaje: MutableState<Boolean>,
    estadoPerfil: MutableState<Boolean>,
    recarga: MutableState<Boolean>
): () -> Unit = {
    if (perfil.sigo == true) {
        // Both branches send the same "id" payload. Only when the profile is already followed does
        // the trailing block run, and it sets seguirHecho to true.
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil) {
            seguirHecho.value = true
        }
    } else {
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil)
    }

    Unit
}

// Action of the friendship button on a public profile.
private fun accionAmistadPerfil(
    perfil: PerfilPA,
    idPerfil: String,
    scope: CoroutineScope,
    usuario: String,
    cargando: MutableState<Boolean>,
    enEspanol: Boolean,
    mensaje: MutableState<Boolean>,
    estadoPerfil: MutableState<Boolean>,
    recarga: MutableState<Boolean>
): () -> Unit = {
    val estado = perfil.estado

    if (estado == "nuevo" || estado == "aceptar") {
        // Only "nuevo" and "aceptar" send anything, so tapping the button in "amigo", "pendiente"
        // or any other state does nothing.
        mandar(scope, usuario, cargando, enEspanol, mensaje, idPerfil, estadoPerfil, recarga, "id" to idPerfil)
    }

    Unit
}

// Profile header inside a lazy item: avatar, name, city, follower counts,
// follow and friend buttons and the follow notice.
@Composable
private fun LazyItemScope.cabeceraPerfil(
    perfil: PerfilPA,
    scope: CoroutineScope,
    enEspanol: Boolean,
    usuario: String,
    estadoPerfil: MutableState<Boolean>,
    idPerfil: String,
    cargando: MutableState<Boolean>,
    seguirHecho: MutableState<Boolean>,
    mensaje: MutableState<Boolean>,
    recarga: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top
    ) {
        AvatarPA(perfil.persona, 104.dp)

        Spacer(Modifier.width(18.dp))

        // Weight 1 gives this column all the width left after the 104 dp avatar and the 18 dp gap,
        // so long names wrap or ellipsize instead of pushing the avatar out.
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The full name wins, and the short name is used when it is null.
            val nombreVisible = perfil.completo ?: perfil.nombre

            Text(
                text = nombreVisible,
                color = Tinta.negro,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            // When no city is set, a generic activity line fills the slot, so the row never
            // disappears.
            val ciudadVisible =
                perfil.ciudad ?: t(enEspanol, "Su actividad en FitXO", "Their activity on FitXO")

            Text(
                text = ciudadVisible,
                color = Tinta.grisTexto,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The counts line appears only when both numbers are present. Only a count of exactly
            // 1 uses the singular, so 0 reads "0 followers · 5 following".
            if (perfil.seguidores != null && perfil.siguiendo != null) {
                val textoSeguidores =
                    if (perfil.seguidores == 1) {
                        t(
                            enEspanol,
                            "1 seguidor · ${perfil.siguiendo} siguiendo",
                            "1 follower · ${perfil.siguiendo} following"
                        )
                    } else {
                        t(
                            enEspanol,
                            "${perfil.seguidores} seguidores · ${perfil.siguiendo} siguiendo",
                            "${perfil.seguidores} followers · ${perfil.siguiendo} following"
                        )
                    }

                Text(
                    text = textoSeguidores,
                    color = Tinta.grisTexto,
                    fontSize = 14.sp,
                    maxLines = 1
                )
            }

            Spacer(Modifier.height(4.dp))

            // While a request is loading, the spinner replaces the whole button row.
            if (cargando.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Tinta.turquesa,
                    strokeWidth = 2.5.dp
                )
            } else if (perfil.sigo != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Friends get only the friendship button. The follow button is left out.
                    if (perfil.estado != "amigo") {
                        val textoSeguir =
                            if (perfil.sigo == true) {
                                t(enEspanol, "Siguiendo", "Following")
                            } else {
                                t(enEspanol, "Seguir", "Follow")
                            }
                        val iconoSeguir =
                            if (perfil.sigo == true) Icons.Filled.Check else Icons.Filled.Add
                        val seguirAzul = perfil.sigo != true
                        // Keyed on perfil, so the action is rebuilt when the profile changes and
                        // always reads the current perfil.sigo. cargando, seguirHecho, mensaje and
                        // recarga are not keys, so passing new MutableState objects would leave
                        // the cached action writing to the old ones.
                        val accionSeguir =
                            remember(perfil, scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                                accionSeguirPerfil(
                                    perfil,
                                    idPerfil,
                                    seguirHecho,
                                    scope,
                                    usuario,
                                    cargando,
                                    enEspanol,
                                    mensaje,
                                    estadoPerfil,
                                    recarga
                                )
                            }

                        BotonCompactoPA(
                            textoSeguir,
                            iconoSeguir,
                            seguirAzul,
                            accionSeguir
                        )
                    }

                    // "nuevo" and any unrecognised estado fall through to the "Friends" label,
                    // shown as a blue PersonAdd button.
                    val textoAmigoBoton =
                        when (perfil.estado) {
                            "amigo" -> t(enEspanol, "Amigos", "Friends")
                            "pendiente" -> t(enEspanol, "Pendiente", "Pending")
                            "aceptar" -> t(enEspanol, "Aceptar", "Accept")
                            else -> t(enEspanol, "Amigos", "Friends")
                        }
                    val iconoAmigoBoton =
                        when (perfil.estado) {
                            "amigo" -> Icons.Filled.Check
                            "pendiente" -> Icons.Filled.Schedule
                            else -> Icons.Filled.PersonAdd
                        }
                    // Blue marks exactly the states where accionAmistadPerfil sends a request.
                    // Keep this condition in step with that function.
                    val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
                    // Same keys as accionSeguir. The action branches on perfil.estado, so perfil
                    // must stay in the key list.
                    val accionAmistad =
                        remember(perfil, scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                            accionAmistadPerfil(
                                perfil,
                                idPerfil,
                                scope,
                                usuario,
                                cargando,
                                enEspanol,
                                mensaje,
                                estadoPerfil,
                                recarga
                            )
                        }

                    BotonCompactoPA(
                        textoAmigoBoton,
                        iconoAmigoBoton,
                        amigoBotonAzul,
                        accionAmistad
                    )
                }
            }

            // This is the layout when the follow state is unknown: a single capsule instead of the
            // button row. It is hidden for friends.
            if (perfil.sigo == null && perfil.estado != "amigo") {
                val amigoBotonAzul = perfil.estado == "nuevo" || perfil.estado == "aceptar"
                val textoAmigoBoton =
                    when (perfil.estado) {
                        "nuevo" -> t(enEspanol, "Añadir amigo", "Add friend")
                        "pendiente" -> t(enEspanol, "Pendiente", "Pending")
                        "aceptar" -> t(enEspanol, "Aceptar", "Accept")
                        else -> t(enEspanol, "Añadir amigo", "Add friend")
                    }
                val iconoAmigoBoton =
                    if (amigoBotonAzul) Icons.Filled.PersonAdd else Icons.Filled.Schedule

                // perfil is not a key because this action never reads it.
                val accionSolicitud =
                    remember(scope, enEspanol, usuario, estadoPerfil, idPerfil) {
                        {
                            // Sends "accion" to "solicitar" for every estado that reaches this
                            // capsule, including "pendiente".
                            mandar(
                                scope,
                                usuario,
                                cargando,
                                enEspanol,
                                mensaje,
                                idPerfil,
                                estadoPerfil,
                                recarga,
                                "accion" to "solicitar",
                                "id" to idPerfil
                            )
                        }
                    }

                CapsulaPA(
                    textoAmigoBoton,
                    iconoAmigoBoton,
                    amigoBotonAzul,
                    accionSolicitud
                )
            }

            // The lock notice is skipped when there is no text or the users are already friends.
            // The return leaves only this Column's content.
            if (perfil.avisoSeguir == null || perfil.estado == "amigo") {
                return@Column
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = Tinta.grisTexto
                )

                Spacer(Modifier.width(4.dp))

                Text(
                    text = perfil.avisoSeguir,
                    color = Tinta.grisTexto,
                    fontSize = 13.sp
                )
            }
        }
    }
}
