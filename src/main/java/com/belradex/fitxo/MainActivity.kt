package com.belradex.fitxo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: pinta bajo las barras del sistema
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        // This setup runs before any intent is handled and before the UI is composed.
        Red.contexto = applicationContext
        Sesion.iniciar(applicationContext)
        ColaGym.arrancar(applicationContext)
        IAMovil.iniciar(applicationContext)
        // Only the launching intent is handled here. Later ones come through onNewIntent, which
        // repeats these three calls.
        ConectarFuera.alAbrir(intent)
        AvisosPush.alAbrir(intent)
        RutasApp.alAbrir(intent)
        setContent { FitxOApp() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only the first start.
        ConectarFuera.alVolver()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ConectarFuera.alAbrir(intent)
        AvisosPush.alAbrir(intent)
        RutasApp.alAbrir(intent)
    }
}

/** Secciones principales: la primera es la pantalla de arranque. */
private val PESTANAS = listOf(
    Pestana("/salud", "Salud", "Health", Icons.Filled.Favorite),
    Pestana("/comida", "Comida", "Food", Icons.Filled.Restaurant), // cuchara y tenedor
    Pestana("/entrenar", "Entrenar", "Train", IconosPropios.pesas),
    Pestana("/progreso", "Progreso", "Progress", IconosPropios.progreso),
    Pestana("/amigos", "Amigos", "Friends", Icons.Filled.People)
)

/** Arranque: si no hay sesión muestra el login; si hay, las pestañas. */
@Composable
fun Raiz() {
    val dentro by Sesion.dentro
    val context = LocalContext.current
    // Siempre que cambie la sesión, vuelve a publicar el enlace.
    LaunchedEffect(dentro) { RelojEnlace.publicar(context) }
    // Al abrir la app con sesión, sube lo nuevo de Health Connect (como mucho cada 45 minutos).
    LaunchedEffect(dentro) { if (dentro) HealthConnectSincronizar.alAbrir(context) }
    when {
        !dentro -> PantallaEntrar()
        else -> ArranqueCuenta { Pestanas() }
    }
}

/** Etiqueta e icono de cada pestaña según el idioma activo. */
fun pestanasBarra(en: Boolean): List<Pair<String, ImageVector>> =
    PESTANAS.map { (if (en) it.en else it.es) to it.icono }

@Composable
fun Pestanas() {
    val context = LocalContext.current
    val en = Idioma.en(context)
    val pagina = rememberSaveable { mutableStateOf(0) }
    // Una pila de navegación por pestaña: ATRÁS vuelve a la pantalla anterior
    // de la pestaña mientras la pila no esté vacía.
    val pilas = remember { PESTANAS.map { mutableStateListOf<String>() } }
    // Only the active tab's stack is read here, so both navigator callbacks act on it. Stacks use
    // plain remember while the tab index is saveable, so after recreation the saved tab reopens at
    // its root.
    val pila = pilas[pagina.value]
    val navegador = Navegador(
        abrir = { ruta ->
            RutasApp.abrir(context, ruta) { destino ->
                val mismaPestana = destino == "/" || PESTANAS.any { it.ruta == destino }
                // Opening "/" or any tab root clears the stack of the tab that was active; a tab root
                // also clears the destination's. "/" matches no tab, so it stays on the current one.
                if (mismaPestana) pila.clear() else pila.add(destino)
                // Returns only from the RutasApp.abrir callback; a pushed route never changes the
                // tab.
                if (!mismaPestana) return@abrir
                PESTANAS.indexOfFirst { it.ruta == destino }
                    .takeIf { it >= 0 }
                    ?.let { pilas[it].clear(); pagina.value = it }
            }
        },
        atras = { if (pila.isNotEmpty()) pila.removeAt(pila.size - 1) }
    )
    // Enabled only while a screen is pushed, so back at a tab root falls through to the system
    // default.
    BackHandler(enabled = pila.isNotEmpty()) { navegador.atras() }
    // Una notificación puede dejar una ruta pendiente (tap en la push); se
    // toma y se abre en cuanto aparece.
    val rutaPendiente by AvisosPush.rutaPendiente
    // Reruns whenever the pending route changes; null means there is nothing to open.
    LaunchedEffect(rutaPendiente) {
        if (rutaPendiente != null) {
            AvisosPush.tomar()?.let { navegador.abrir(it) }
        }
    }
    // Foto pendiente de un entreno, con la pantalla empujada actual (si hay).
    FotoPendienteEntreno(pila.lastOrNull(), navegador)
    // Dos capas: el contenido a pantalla completa y, encima, flotando abajo,
    // la barra de pestañas.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize()) {
            // Con una pantalla empujada por encima de la pestaña manda esa; al
            // volver atrás, reaparece la pestaña.
            val pantallaEmpujada = pila.lastOrNull()
            val rutaPantalla = pantallaEmpujada
                ?: PESTANAS[pagina.value].ruta
            // Runs after every successful recomposition, reporting the route on screen, pushed or
            // root.
            SideEffect { Cierres.pantalla(rutaPantalla) }
            when {
                pantallaEmpujada != null -> PantallaPorRuta(pantallaEmpujada, navegador)
                else -> when (pagina.value) {
                    // These indexes must follow the PESTANAS order; any index from 4 upward shows
                    // Amigos.
                    0 -> PestanaSalud(navegador)
                    1 -> PestanaComida(navegador)
                    2 -> PestanaEntrenar(navegador)
                    3 -> PestanaProgreso(navegador)
                    else -> PestanaAmigos(navegador)
                }
            }
        }
        // Drawn after the content box, so it floats over it; content under the bar stays covered.
        BarraPestanasFitXO(
            pestanas = pestanasBarra(en),
            seleccionada = pagina.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            // Re-tocar la pestaña activa vuelve a su inicio (vacía la pila).
            tocar = { i ->
                if (i == pagina.value) pila.clear() else pagina.value = i
            }
        )
    }
}

/**
 * Barra de pestañas flotante: cápsula de vidrio blanco translúcido con sombra,
 * un segmento por pestaña (icono + etiqueta) y una píldora sutil bajo la
 * activa. Letra 10 sp, etiqueta a una línea (softWrap=false). El borde blanco
 * se pinta por encima del fondo de la cápsula.
 */
@Composable
fun BarraPestanasFitXO(
    pestanas: List<Pair<String, ImageVector>>,
    seleccionada: Int,
    modifier: Modifier = Modifier,
    tocar: (Int) -> Unit
) {
    // 50 is a percentage, so the 62 dp high bar gets 31 dp radius ends, a full capsule.
    val forma = RoundedCornerShape(50)
    // Modifier order matters: the shadow comes before clip so it is not cut off, and the final 4
    // dp padding insets the segments inside the border.
    Row(
        modifier = modifier
            .navigationBarsPadding() // respeta el área de gestos del sistema
            .padding(start = 21.dp, end = 21.dp, bottom = 10.dp)
            .fillMaxWidth()
            .height(62.dp)
            .shadow(
                elevation = 14.dp,
                shape = forma,
                ambientColor = Color(0x22000000),
                spotColor = Color(0x22000000),
            )
            .clip(forma)
            .background(Color.White.copy(alpha = 0.88f))
            .border(1.dp, Color.White, forma)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each segment gets weight 1, so five tabs share the width equally.
        pestanas.forEachIndexed { i, (etiqueta, icono) ->
            val activa = i == seleccionada
            val color = Color(if (activa) 0xFF17B3A0 else 0xFF111111)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(forma)
                    .background(if (activa) Color(0x14000000) else Color.Transparent)
                    .clickable { tocar(i) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No content description, since the label below names the tab.
                Icon(icono, null, Modifier.size(25.dp), tint = color)
                Text(
                    etiqueta,
                    color = color,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Visible, // la píldora NO corta la palabra
                    softWrap = false, // …y se queda en una sola línea
                    maxLines = 1
                )
            }
        }
    }
}
