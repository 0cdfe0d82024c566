package com.belradex.fitxo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)   // texto sec.

@Composable
fun PortadaComida(d: JsonObject, nav: Navegador, accion: (Map<String, Any?>) -> Unit) {
    val context = LocalContext.current
    val fecha = d.s("fecha") ?: ""
    // Holds the item whose grams are being edited. Null means the CambiarGramos dialog is not
    // shown. UnaComida sets it, and both cancel and confirm reset it to null.
    var cambiarGr by remember { mutableStateOf<JsonObject?>(null) }

    ResumenDelDia(d) { nav.abrir("/progreso/nutricion") }
    d.o("macros")?.let {
        // Ancho completo, con el donut de macros dentro.
        Box(Modifier.fillMaxWidth().tarjetaComida().padding(16.dp), contentAlignment = Alignment.TopStart) { MacrosDonut(it) }
    }
    BotonesComida(fecha, nav.abrir)

    val comidas = d.objs("comidas")
    // The empty-state wording depends on the "esHoy" flag, so past days don't say "hoy".
    if (comidas.isEmpty()) Text(
        tx(context, if (d.b("esHoy")) "Nada registrado hoy todavía." else "Nada registrado este día todavía."),
        color = SEC,
        fontSize = 16.sp,
        modifier = Modifier.padding(horizontal = 2.dp).padding(top = 2.dp),
    )
    // A row can ask for navigation by putting a String route under "__abrir". That route is opened
    // here instead of being sent to accion, so rows need only one callback.
    for (c in comidas) UnaComida(
        c, d.objs("tramos"), d.objs("recetas"), fecha, nav.abrir,
        { a -> if (a["__abrir"] is String) nav.abrir(a["__abrir"] as String) else accion(a) },
        { cambiarGr = it },
    )

    // Tarjeta de alimentación → progreso de nutrición.
    val titulo = d.o("consejo")?.s("titulo") ?: tx(context, "Alimentación")
    TarjetaAlimentacion(titulo) { nav.abrir("/progreso/nutricion") }

    // Menú semanal → su pantalla.
    Row(
        Modifier.fillMaxWidth().tarjetaComida().clickable { nav.abrir("/comida/menu?lunes=$fecha") }.padding(horizontal = 18.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(26.dp), tint = ComidaTinta.medio)
        Spacer(Modifier.width(14.dp))
        Text(tx(context, "Menú semanal"), modifier = Modifier.weight(1f), color = ComidaTinta.medio, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = SEC)
    }

    // Cambiar gramos de un elemento → acción "gramos".
    cambiarGr?.let { item ->
        CambiarGramos(
            item,
            { cambiarGr = null },
            { g ->
                cambiarGr = null
                // item.s("id") may be null. The map accepts Any?, so the action is still sent with
                // a null itemId.
                accion(mapOf("accion" to "gramos", "itemId" to item.s("id"), "gramos" to g))
            },
        )
    }
}

/**
 * A null or unrecognised tone falls back to the secondary grey.
 */
private fun colorTono(t: String?): Color = when (t) {
    "bien" -> Color(0xFF058C59)
    "flojo" -> Color(0xFFBF730D)
    "mal" -> Color(0xFFCC2626)
    else -> SEC
}
