package com.belradex.fitxo

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import com.belradex.fitxo.servidor.Servidor
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

/** Food tests: a fresh Comida tab, and what an earlier session stored, sent through the app's own client. */
object ComidaPrueba {
    const val YO = "prueba@fitxo.test"
    val hoy: String get() = LocalDate.now().toString()
    val ayer: String get() = LocalDate.now().minusDays(1).toString()

    /** The day and view the Comida tab remembers live for the whole process: each test starts as a fresh app. */
    fun limpiar() { ComidaEstado.fecha = null; ComidaEstado.vista = "comida"; ComidaEstado.ultima.clear() }

    fun antes(ruta: String, vararg campos: Pair<String, Any?>): JsonObject {
        Sesion.guardar(ApplicationProvider.getApplicationContext(), Servidor.abrirSesion(YO))
        return runBlocking { Red.post(ruta, Red.obj(*campos)) }
    }

    fun apuntar(foodId: String, gramos: Int, slot: String = "comida", fecha: String = hoy) =
        antes("api/movil/anadir", "accion" to "anadirAlimento", "fecha" to fecha, "slot" to slot, "foodId" to foodId, "gramos" to gramos)

    /** Answers the photo picker the screen just opened with [n] small pictures. */
    fun PruebaFitXO.elegirFotos(n: Int) {
        val uris = (1..n).map { k -> Uri.fromFile(File(c.cacheDir, "foto$k.png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }) }
        val datos = Intent().setData(uris[0]).apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        actividad!!.onActivity { a -> shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, datos) }
    }
}
