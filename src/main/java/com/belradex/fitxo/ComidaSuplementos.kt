package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// ── Mis suplementos ─────────
// Lista de suplementos (nombre, marca, dosis, momento, adherencia a
// 30 días), añadir/editar vía ficha, importar desde enlace y archivados.

@Composable
fun ComidaSuplementos(ruta: String, nav: Navegador, datosPrueba: JsonObject? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Route parameters are parsed again only when the route string changes.
    val prms = remember(ruta) { parametrosRuta(ruta) }
    // Not keyed on the route, so loaded data survives a route change until the new load replaces
    // it.
    var datos by remember { mutableStateOf(datosPrueba) }
    var fallo by remember { mutableStateOf<String?>(null) }
    var ficha by remember { mutableStateOf<FichaSup?>(null) }
    var archivadosVisibles by remember { mutableStateOf(false) }

    // Returns the server's error text if there is one, otherwise "✓" and replaces the shown data
    // with the response. On an exception it returns the exception's message, which may be null.
    suspend fun mandar(cuerpo: JsonObject): String? =
        try {
            val r = Red.post("api/movil/suplementos", cuerpo)
            val error = s(r, "error")
            if (error != null) error
            else {
                datos = r
                "✓"
            }
        } catch (e: Exception) { e.message }

    // Runs again whenever the route changes. With test data no request is made. A failed load only
    // shows its error when nothing is on screen yet, so an older list stays visible.
    LaunchedEffect(ruta) {
        if (datosPrueba == null) try {
            datos = Red.get("api/movil/suplementos")
            fallo = null
        } catch (e: Exception) { if (datos == null) fallo = e.message }
        // deep-links: ?nuevo=1 / ?editar=<id>
        datos?.let { d ->
            if (prms["nuevo"] == "1") ficha = FichaSup.nueva(objs(d, "momentos"))
            // If no item in "lista" has that id, no sheet opens.
            prms["editar"]?.let { id ->
                objs(d, "lista").firstOrNull { s(it, "id") == id }
                    ?.let { ficha = FichaSup.de(it, objs(d, "momentos")) }
            }
        }
    }

    FondoFitXO {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
                .padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CabeceraComidaSub(tx(context, "Mis suplementos"), nav.atras)
            // Copied to a local so the delegated state can be smart-cast to non-null below.
            val d = datos
            if (d != null) {
                CajaRotulo(
                    tirador = tx(context, "Lista"),
                    accion = tx(context, "＋ Añadir") to { ficha = FichaSup.nueva(objs(d, "momentos")) },
                    true,
                ) {
                    val lista = objs(d, "lista")
                    if (lista.isEmpty()) Text(tx(context, "Todavía no tienes suplementos."), color = Tinta.gris, fontSize = 15.sp)
                    lista.forEach { item ->
                        // toda la fila abre la ficha para editar
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { ficha = FichaSup.de(item, objs(d, "momentos")) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ComidaImagen(s(item, "fotoUrl"), size = 40.dp, placeholder = "💊")
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(buildAnnotatedString {
                                    withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(s(item, "nombre").orEmpty()) }
                                    s(item, "marca")?.let { withStyle(SpanStyle(color = ComidaTinta.gris(0.6))) { append(" · $it") } }
                                    s(item, "dosis")?.let { withStyle(SpanStyle(color = Tinta.gris)) { append(" · $it") } }
                                }, fontSize = 15.sp, maxLines = 1)
                                // The suffix is left out when there is no adherence value. For
                                // example, 80 renders as "· 30 d: 80 %".
                                val ad = i(item, "adherencia30")
                                Text(
                                    "${s(item, "momentoNombre").orEmpty()}" +
                                        (if (ad == null) "" else " · 30 d: $ad %"),
                                    color = Tinta.gris, fontSize = 12.sp,
                                )
                            }
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                null,
                                tint = ComidaTinta.gris(0.7),
                            )
                        }
                    }
                }
                // Archivados (desplegable)
                val archivadosLista = objs(d, "archivados")
                // The archived box only appears when there is at least one archived item. Its
                // names stay hidden until the user toggles "ver".
                if (archivadosLista.isNotEmpty())
                    CajaRotulo(
                        tirador = fmt(tx(context, "📦 Archivados (%ld)"), archivadosLista.size),
                        accion = tx(context, if (archivadosVisibles) "ocultar" else "ver") to
                            { archivadosVisibles = !archivadosVisibles },
                        abierto = true,
                    ) {
                        if (archivadosVisibles) archivadosLista.forEach { item ->
                            Text(s(item, "nombre").orEmpty(), color = Tinta.gris, fontSize = 15.sp)
                        }
                    }

                // Only a successful load clears this. So an earlier load error stays shown in red
                // even after saving or importing has filled the data.
                fallo?.let { Text(it, color = Color.Red, fontSize = 15.sp) }
            } else if (fallo != null) {
                Text(fallo ?: "", color = Tinta.grisTexto, fontSize = 13.sp, modifier = Modifier.padding(top = 60.dp))
            } else {
                Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ComidaTinta.medio)
                }
            }

        }
    }

    // Ficha del suplemento (alta/edición)
    ficha?.let { f ->
        FichaSuplemento(
            sup = f,
            onCerrar = { ficha = null },
            onGuardar = { mandar(it) },
            onImportar = { url ->
                try {
                    val r = Red.post(
                        "api/movil/suplementos",
                        Red.obj("accion" to "importarUrl", "url" to url),
                    )
                    // The sheet gets a pair: the prepared sheet (or null) and a message. A server
                    // error gives no sheet. So does a reply without "lista", which shows a
                    // readable message instead.
                    s(r, "error")?.let { null to it }
                        ?: if (r["lista"] == null) null to tx(context, "No he podido leer esa página.")
                        else {
                            datos = r
                            val lista = objs(r, "lista")
                            // Prefers the item whose id matches the reply's "id". Otherwise it
                            // takes the greatest id by string order. If the list is empty, no
                            // sheet opens, but the data is still refreshed.
                            val sup = lista.firstOrNull { s(it, "id") == s(r, "id") }
                                ?: lista.maxByOrNull { s(it, "id").orEmpty() }
                            sup?.let { FichaSup.de(it, objs(r, "momentos"), true) } to s(r, "aviso")
                        }
                } catch (e: Exception) { null to e.message }
            },
        )
    }

}
