/*
 * Reads the phone's contacts off the main thread, and drives a bottom sheet that shows which of
 * them are on FitXO. leerAgendaPA merges phone rows and email rows by contact id into
 * ContactoAgendaPA values. HojaAgendaPA steps through FaseAgendaPA states. It checks the
 * READ_CONTACTS permission, explains it or asks for it, then builds an index with cargarIndice and
 * posts its hashes to api/movil/amigos in batches. It lists the merged matches with a search box
 * and one action button per person. Any exception while loading ends in FALLO, and a retry from
 * there restarts the load.
 */
package com.belradex.fitxo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** Los contactos del móvil: nombre, correos y teléfonos de cada uno. */
suspend fun leerAgendaPA(c: Context): List<ContactoAgendaPA> = withContext(Dispatchers.IO) {
    // LinkedHashMap keeps contacts in first-seen order. Since phones are read first, contacts with
    // a phone come before email-only contacts.
    val nombres = LinkedHashMap<Long, String>()
    // Several rows can share a contact id, so each id collects a list of numbers and addresses.
    val telefonos = HashMap<Long, MutableList<String>>()
    val emails = HashMap<Long, MutableList<String>>()
    // A null cursor skips this pass, and the result is built from emails alone; use closes the
    // cursor even if reading throws.
    c.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { cur ->
        while (cur.moveToNext()) {
            val id = cur.getLong(0)
            // putIfAbsent keeps the first name seen for an id. A contact's later rows, including
            // its email rows, never replace it.
            nombres.putIfAbsent(id, cur.getString(1).orEmpty())
            // A row with a null number still registers the contact's name but adds no phone.
            cur.getString(2)?.let { telefonos.getOrPut(id) { mutableListOf() }.add(it) }
        }
    }
    // This second pass adds email-only contacts too, so a contact with just an email still gets an
    // entry.
    c.contentResolver.query(Email.CONTENT_URI, arrayOf(Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, Email.ADDRESS), null, null, null)?.use { cur ->
        while (cur.moveToNext()) {
            val id = cur.getLong(0)
            nombres.putIfAbsent(id, cur.getString(1).orEmpty())
            cur.getString(2)?.let { emails.getOrPut(id) { mutableListOf() }.add(it) }
        }
    }
    // One entry per contact id. Missing phone or email lists become empty lists, not null.
    nombres.map { (id, nombre) -> ContactoAgendaPA(nombre, emails[id].orEmpty(), telefonos[id].orEmpty()) }
}

/** Hoja «Desde tus contactos»: con permiso, sube los hashes de la agenda por lotes y lista quién está en FitXO. */
@Composable
fun HojaAgendaPA(nav: Navegador, control: AmigosControl, cerrar: () -> Unit) {
    val ctx = LocalContext.current
    // COMPROBANDO only lasts until the permission check in the first effect finishes.
    var fase by remember { mutableStateOf(FaseAgendaPA.COMPROBANDO) }
    // The index is kept so the list can show each match's name as it appears in the agenda.
    var indice by remember { mutableStateOf(IndiceAgendaPA()) }
    var lista by remember { mutableStateOf<List<CoincidenciaAgendaPA>>(emptyList()) }
    var q by remember { mutableStateOf("") }
    // Bumped by the retry button so the loading effect's keys change and it runs again.
    var intento by remember { mutableIntStateOf(0) }
    // The system dialog's answer moves the sheet to loading or to the denied message.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        fase = if (ok) FaseAgendaPA.CARGANDO else FaseAgendaPA.SIN_PERMISO
    }
    // Runs once when the sheet opens. With permission already granted, the explanation step is
    // skipped.
    LaunchedEffect(Unit) {
        val dado = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        fase = if (dado) FaseAgendaPA.CARGANDO else FaseAgendaPA.EXPLICAR
    }
    // The effect checks the phase value it was keyed with, captured here. Moving to LISTA or FALLO
    // relaunches the effect, but it returns at once.
    val faseLanzada = fase
    LaunchedEffect(faseLanzada, intento) {
        if (faseLanzada != FaseAgendaPA.CARGANDO) return@LaunchedEffect
        // Batches are posted one after another, so one failed request stops the whole load and
        // nothing is shown from the batches that succeeded.
        try {
            // The hash prefix comes from the device locale's country, so the same phone number can
            // hash differently on devices set to other countries.
            val ind = cargarIndice(ctx, AgendaHashPA.prefijo(Locale.getDefault().country))
            // Each batch holds at most POR_LOTE hashes. Replies that CoincidenciaAgendaPA.de
            // cannot read are dropped, not treated as errors.
            val lotes = ind.lotes(AgendaHashPA.POR_LOTE).map { l ->
                Red.post("api/movil/amigos", Red.obj("accion" to "agenda", "hashes" to JsonArray(l.map { JsonPrimitive(it) })))
                    .objs("coincidencias").mapNotNull { CoincidenciaAgendaPA.de(it) }
            }
            // indice and lista are only replaced once every batch has answered, so a failure
            // leaves both as they were.
            indice = ind
            lista = AgendaListaPA.unir(lotes)
            fase = FaseAgendaPA.LISTA
        } catch (e: Exception) {
            // Any exception, from reading contacts or from the network, gives the same retry
            // screen.
            fase = FaseAgendaPA.FALLO
        }
    }
    ModalBottomSheet(onDismissRequest = cerrar, containerColor = Tinta.papel) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tPA("Amigos en tus contactos", "Friends in your contacts"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            when (fase) {
                FaseAgendaPA.COMPROBANDO, FaseAgendaPA.CARGANDO -> IndicadorCargaPA()
                FaseAgendaPA.EXPLICAR -> {
                    Text(tPA(
                        "Mira quién de tus contactos ya está en FitXO. Sus teléfonos y correos salen del móvil cifrados, nunca tal cual, y no se guardan.",
                        "See which of your contacts are already on FitXO. Their phones and emails leave your phone hashed, never as they are, and aren't stored.",
                    ), color = Tinta.grisTexto, fontSize = 15.sp)
                    BotonNegro(tPA("Buscar en mis contactos", "Search my contacts")) { permiso.launch(Manifest.permission.READ_CONTACTS) }
                }
                FaseAgendaPA.SIN_PERMISO -> {
                    Text(tPA("Sin permiso para leer tus contactos no se pueden buscar. Puedes darlo en los ajustes del móvil.",
                        "Without permission to read your contacts they can't be searched. You can allow it in your phone's settings."), color = Tinta.grisTexto, fontSize = 15.sp)
                    TextButton(onClick = { permiso.launch(Manifest.permission.READ_CONTACTS) }) { Text(tPA("Volver a pedirlo", "Ask again"), color = verdeMedioPA) }
                }
                FaseAgendaPA.FALLO -> {
                    Text(tPA("No se han podido buscar tus contactos.", "Couldn't search your contacts."), color = Tinta.grisTexto, fontSize = 15.sp)
                    // Setting CARGANDO and bumping intento in one click changes the effect's keys,
                    // so loading starts again.
                    TextButton(onClick = { fase = FaseAgendaPA.CARGANDO; intento++ }) { Text(tPA("Reintentar", "Try again"), color = verdeMedioPA) }
                }
                // With no matches the search field is not shown at all.
                FaseAgendaPA.LISTA -> if (lista.isEmpty()) VacioPA(tPA("Ninguno de tus contactos está aún en FitXO.", "None of your contacts is on FitXO yet.")) else {
                    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(50),
                        placeholder = { Text(tPA("Buscar", "Search")) }, leadingIcon = { IconoBuscarPA() })
                    LazyColumn(Modifier.heightIn(max = 440.dp)) {
                        // Items are keyed by c.id, so the filtered list must not hold two matches
                        // with the same id, or the lazy list throws.
                        items(AgendaListaPA.filtrar(lista, q, indice), key = { it.id }) { c ->
                            val agenda = AgendaListaPA.nombreEnAgenda(c, indice)
                            FilaPersonaPA(PersonaAmigo(c.id, c.completo ?: c.nombre, c.foto), agenda?.let { tPA("En tu agenda: $it", "In your contacts: $it") }, null,
                                { cerrar(); nav.abrir("/amigos/perfil/${c.id}") }) {
                                when (c.estado) {
                                    "amigo" -> BotonCompactoPA(tPA("Amigos", "Friends"), Icons.Filled.Check, false) {}
                                    "pendiente" -> BotonCompactoPA(tPA("Pendiente", "Pending"), Icons.Filled.Schedule, false) {}
                                    else -> BotonCompactoPA(if (c.estado == "aceptar") tPA("Aceptar", "Accept") else tPA("Añadir", "Add"), Icons.Filled.PersonAdd, true) {
                                        // The local list is updated before the request is sent, so
                                        // the button changes at once. Nothing here checks the
                                        // reply of mandar.
                                        lista = AgendaListaPA.tras(lista, c.id)
                                        control.mandar("accion" to "solicitar", "id" to c.id)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
