package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.belradex.fitxo.anfitrion.AlmacenClavesAndroid
import com.belradex.fitxo.anfitrion.MensajeriaFirebase
import com.belradex.fitxo.servidor.Recibida
import com.belradex.fitxo.servidor.Servidor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Base of the app tests: the stand-in server from its seed, no session, and the app started the way
 * a launcher (or a link) starts it. Texts are English (Robolectric's locale).
 */
abstract class PruebaFitXO {
    @get:Rule val ui = createEmptyComposeRule()
    val c: Context get() = ApplicationProvider.getApplicationContext()
    var actividad: ActivityScenario<MainActivity>? = null
    private var escrituras: ObserverHandle? = null

    @Before fun prepararApp() {
        // Compose applies state written outside a composition from its own main dispatcher, which stays
        // stuck for the rest of the sandbox once a test ends with that dispatch queued (the looper is reset
        // between tests): the writes would stay pending and Compose never idle. The main looper applies them.
        Snapshot.sendApplyNotifications()
        val h = Handler(Looper.getMainLooper()); val puesta = AtomicBoolean()
        escrituras = Snapshot.registerGlobalWriteObserver {
            if (puesta.compareAndSet(false, true)) h.post { puesta.set(false); Snapshot.sendApplyNotifications() }
        }
        AlmacenClavesAndroid.instalar()
        MensajeriaFirebase.instalar(c)
        Servidor.iniciar(); Servidor.reiniciar()
        Sesion.salir(c)
        CuentaIdioma.actual.value = null
        AvisosPush.rutaPendiente.value = null
    }

    /** The activity goes with its test: a window left open keeps the next test's Compose from getting idle. */
    @After fun cerrarApp() { actividad?.close(); actividad = null; escrituras?.dispose() }

    /** Starts MainActivity, signed in as [cuenta] (a seeded account) when given, opening [ruta] as a fitos:// link. */
    fun arrancar(cuenta: String? = null, ruta: String? = null): ActivityScenario<MainActivity> {
        cuenta?.let { Sesion.guardar(c, Servidor.abrirSesion(it)) }
        val i = Intent(c, MainActivity::class.java)
        ruta?.let { i.action = Intent.ACTION_VIEW; i.data = Uri.parse("fitos://" + it.trimStart('/')) }
        return ActivityScenario.launch<MainActivity>(i).also { actividad = it }
    }

    /** Signs in through the app's form. */
    fun entrar(correo: String, clave: String) {
        campo("Email").performTextInput(correo)
        campo("Password").performTextInput(clave)
        pulsar("Sign in")
    }

    /** A link delivered to the running activity (onNewIntent). */
    fun enlace(url: String) {
        actividad!!.onActivity { a ->
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(a, i)
        }
    }

    fun hay(texto: String, ms: Long = 20_000) = try {
        ui.waitUntil(ms) { ui.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("\"$texto\" is not on screen: " + pantalla(), e)
    }
    /** The texts on screen, for failure messages. */
    fun pantalla(): List<String> {
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { textos(it) }
        return ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { textos(it) }
    }
    fun no(texto: String) = ui.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isEmpty()
    fun campo(etiqueta: String): SemanticsNodeInteraction = ui.onNode(hasSetTextAction() and hasText(etiqueta, substring = true))
    fun boton(texto: String): SemanticsNodeInteraction =
        ui.onAllNodes(hasClickAction() and hasText(texto)).takeIf { it.fetchSemanticsNodes().isNotEmpty() }?.get(0)
            ?: ui.onAllNodes(hasClickAction() and hasText(texto, substring = true))[0]
    /** Taps [texto] through its click action: a touch could land on the floating tab bar above it. */
    fun pulsar(texto: String) {
        hay(texto)
        val b = boton(texto).apply { runCatching { performScrollTo() } }
        if (SemanticsActions.OnClick in b.fetchSemanticsNode().config) b.performSemanticsAction(SemanticsActions.OnClick) else b.performClick()
    }

    /** Requests that reached the stand-in on [camino] (optionally with that `accion`). */
    fun llegadas(camino: String, accion: String? = null): List<Recibida> =
        Servidor.recibidas.filter { it.camino == camino && (accion == null || it.json["accion"]?.toString()?.trim('"') == accion) }
    /** Waits for [f], running what the main looper holds meanwhile (work posted from other threads, a
     *  request launched from a tap); if it never holds, says what is on screen. */
    fun esperarQue(f: () -> Boolean) = try { ui.waitUntil(10_000) { org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle(); f() } }
        catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("On screen: " + pantalla(), e) }
    fun esperarLlegada(camino: String, accion: String? = null) = esperarQue { llegadas(camino, accion).isNotEmpty() }
    /** Runs now the work the app enqueued as [nombre], as WorkManager does once it is due (its last enqueue
     *  taken back, as if its delay were up), and waits for it to end. */
    fun correrTrabajo(nombre: String) {
        val wm = WorkManagerImpl.getInstance(c)
        val t = wm.getWorkInfosForUniqueWork(nombre).get().single()
        // Off the main thread, as WorkManager itself reads its database.
        thread {
            wm.workDatabase.workSpecDao().setLastEnqueueTime(t.id.toString(), 0)
            wm.processor.startWork(StartStopToken(WorkGenerationalId(t.id.toString(), t.generation)))
        }.join()
        esperarQue { !wm.processor.hasWork() }
    }
    /** Scrolls the first lazy list until [texto] is composed; taps an icon by its content description. */
    fun bajarA(texto: String) = ui.waitUntil(10_000) { runCatching { ui.onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction())[0].performScrollToNode(hasText(texto, substring = true)) }.isSuccess }
    fun pulsarIcono(descripcion: String) { ui.waitUntil(10_000) { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription(descripcion)).fetchSemanticsNodes().isNotEmpty() }; ui.onAllNodes(androidx.compose.ui.test.hasContentDescription(descripcion))[0].performClick() }
}
