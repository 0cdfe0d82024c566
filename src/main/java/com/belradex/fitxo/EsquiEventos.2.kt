package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun LazyListScope.itemDirectorio(
    filtros: List<EsquiEventosFiltro>,
    lista: EsquiDirectorioEstadoLista,
    t: (String) -> String,
) {
    item {
        EsquiDirectorioFilaUno(
            filtros = filtros.map { EsquiDirectorioFiltro(it.id, t(it.titulo), it.emoji) },
            seleccion = lista.tipo,
            alEligir = { id -> lista.tipo = EsquiDirectorioLogica.elegirUno(lista.tipo, id) },
        )
    }
}

private fun LazyListScope.itemSinPantalla(
    t: (String) -> String,
    titulo: String,
    pantallaEmbebida: MutableState<String?>,
) {
    item {
        val mensaje = pantallaEmbebida.value
        // A null message becomes an empty string, so this item still renders when no embedded
        // screen is set.
        EsquiDirectorioSinPantalla(mensaje ?: "", t("Ver la web de la estación"), titulo)
    }
}

// Si la pantalla embebida ya muestra este destino se vuelve atrás; si no, se cierra.
private fun esquiEventosAtrasSiCoincide(fin: String, n: Navegador, pantallaEmbebida: MutableState<String?>) {
    // Going back only when the embedded screen shows exactly this destination; otherwise clearing
    // it leaves the navigation stack untouched.
    if (pantallaEmbebida.value != null && pantallaEmbebida.value == fin) {
        n.atras()
    } else {
        pantallaEmbebida.value = null
    }
}

private fun esquiEventosLanzarEnvio(scope: CoroutineScope, titulo: String) {
    // The job is not kept, so the send runs on its own and stops only if the scope is cancelled.
    scope.launch { esquiEventosEnvio(titulo) }
}

@Composable
private fun esquiEventosFormularioLanzar(
    titulo: String,
    scope: CoroutineScope,
    cargado: MutableState<Boolean>,
) {
    EsquiEventosFormulario(
        titulo,
        { cargado.value = false },
        { esquiEventosLanzarEnvio(scope, titulo) },
    )
}

@Composable
private fun TituloSeccion(texto: String) {
    Text(
        texto,
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
        color = Tinta.negro,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun Tuyos(propuestas: List<EsquiEventosVM.Tuyo>) {
    val t = esquiDirectorioTraductor()
    Column(
        modifier =
            Modifier.padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Tinta.tarjeta)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(t("Lo que has propuesto"), color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // With no proposals the card shows just the heading.
        for (p in propuestas) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(p.titulo, color = Tinta.negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${p.fechas} · ${EsquiEventosLogica.estadoTuyo(p, t)}",
                    color = Tinta.grisTexto, fontSize = 12.sp,
                )
            }
        }
    }
}
