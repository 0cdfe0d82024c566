package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entrar con cuenta: correo + contraseña, registro, confirmación del correo, contraseña olvidada,
 * Google y, si el servidor lo pide, el consentimiento de salud.
 */
@Composable
internal fun PantallaEntrarCuenta() {
    val context = LocalContext.current
    val alcance = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val pantalla = remember { mutableStateOf(PantallaCuenta.Entrada) }
    val correo = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf<String?>(null) }
    val trabajando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val paseSalud = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf<String?>(null) }
    val esperaHasta = remember { mutableLongStateOf(0L) }
    val ahora = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // CuentaIdioma.actual es estado: al elegir idioma se repintan los textos.
    remember { CuentaIdioma.de(context) }
    val en = CuentaIdioma.actual.value == "en"
    val preguntarIdioma = remember { CuentaIdioma.preguntar(CuentaIdioma.pais(context)) }

    // Al volver (p. ej. del correo) se pone al día la cuenta atrás de «Reenviar».
    val ciclo = LocalLifecycleOwner.current
    DisposableEffect(ciclo) {
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) ahora.longValue = System.currentTimeMillis() }
        ciclo.lifecycle.addObserver(o)
        CuentaEntrarDisposable(ciclo, o)
    }
    LaunchedEffect(esperaHasta.longValue) {
        while (System.currentTimeMillis() < esperaHasta.longValue + 1000) {
            ahora.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }

    val registro = pantalla.value == PantallaCuenta.Registro
    val usaPase = paseSalud.value != null
    val valido = CuentaLogica.correoValido(correo.value) &&
        (!registro || clave.value.orEmpty().length >= CuentaLogica.MINIMO_CLAVE)
    val enviar = {
        enviarFormulario(valido, focus, correo.value, error, en, context, alcance, trabajando, info, clave,
            usaPase, paseSalud, pantalla, email, esperaHasta)
    }
    val colores = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = TintaEntrada.turquesa, unfocusedBorderColor = TintaEntrada.borde,
        focusedLabelColor = TintaEntrada.turquesa, cursorColor = TintaEntrada.turquesa,
    )

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoFitXO(68)
            if (preguntarIdioma && pantalla.value != PantallaCuenta.Revisa) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("es" to "Español", "en" to "English").forEach { (i, nombre) ->
                        val elegido = (if (en) "en" else "es") == i
                        TextButton(onClick = { CuentaIdioma.elegirEnEntrar(context, i) }) {
                            Text(nombre, color = if (elegido) TintaEntrada.turquesa else TintaEntrada.grisClaro,
                                fontWeight = if (elegido) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
            when {
                usaPase -> {
                    HojaConsentimientoSalud(en, trabajando.value, error.value,
                        aceptar = enviar, ahoraNo = { paseSalud.value = null; error.value = null })
                }
                pantalla.value == PantallaCuenta.Revisa -> {
                    val dir = email.value ?: correo.value.trim()
                    Text(tx(en, "Revisa tu correo", "Check your email"), color = TintaEntrada.tinta, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(tx(en, "Te hemos mandado un enlace a $dir para confirmar la cuenta. Ábrelo y vuelve para entrar.",
                        "We've sent a link to $dir to confirm your account. Open it and come back to sign in."),
                        color = TintaEntrada.gris, textAlign = TextAlign.Center)
                    Avisos(error.value, info.value)
                    val quedan = ((esperaHasta.longValue - ahora.longValue + 999) / 1000).toInt()
                    BotonNegro(if (quedan > 0) CuentaLogica.textoEspera(quedan, en) else tx(en, "Reenviar el correo", "Resend the email"),
                        cargando = trabajando.value, habilitado = quedan <= 0) {
                        trabajando.value = true
                        alcance.launch { reenviarConfirmacionYAvisar(dir, en, trabajando, error, info, esperaHasta) }
                    }
                    OutlinedTextField(correo.value, { correo.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(tx(en, "Correo nuevo", "New email")) }, singleLine = true, colors = colores,
                        shape = RoundedCornerShape(14.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    OutlinedButton(onClick = {
                        pulsarCambiarCorreo(alcance, trabajando, error, context, correo.value, en, info, clave, paseSalud,
                            pantalla, esperaHasta, email)
                    }, enabled = !trabajando.value && !correo.value.trim().equals(dir, true), modifier = Modifier.fillMaxWidth()) {
                        Text(tx(en, "Cambiar correo", "Change email"), color = TintaEntrada.tinta)
                    }
                    TextButton(onClick = { pantalla.value = PantallaCuenta.Entrada; error.value = null; info.value = null }) {
                        Text(tx(en, "Ya lo he confirmado: entrar", "I've confirmed it: sign in"), color = TintaEntrada.turquesa)
                    }
                }
                else -> {
                    Text(if (registro) tx(en, "Crea tu cuenta", "Create your account") else tx(en, "Entra en tu cuenta", "Sign in to your account"),
                        color = TintaEntrada.tinta, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(correo.value, { correo.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(tx(en, "Correo", "Email")) }, singleLine = true, colors = colores,
                        shape = RoundedCornerShape(14.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
                    OutlinedTextField(clave.value.orEmpty(), { clave.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(if (registro) tx(en, "Contraseña nueva", "New password") else tx(en, "Contraseña", "Password")) },
                        singleLine = true, colors = colores, shape = RoundedCornerShape(14.dp),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (!trabajando.value) enviarFormularioDesdeCampo(valido, focus, correo.value, error, en, context, alcance, trabajando, info,
                                clave, usaPase, paseSalud, pantalla, email, esperaHasta)
                        }))
                    if (registro) {
                        val f = CuentaLogica.fuerza(clave.value.orEmpty())
                        Text(CuentaLogica.textoFuerza(f, en), Modifier.fillMaxWidth(), fontSize = 13.sp,
                            color = listOf(TintaEntrada.grisClaro, TintaEntrada.rojo, TintaEntrada.turquesa, TintaEntrada.menta)[f])
                    }
                    Avisos(error.value, info.value)
                    BotonNegro(if (registro) tx(en, "Crear cuenta", "Create account") else tx(en, "Entrar", "Sign in"),
                        cargando = trabajando.value,
                        habilitado = !registro || clave.value.orEmpty().length >= CuentaLogica.MINIMO_CLAVE, onClick = enviar)
                    if (!registro) {
                        TextButton(onClick = {
                            if (!CuentaLogica.correoValido(correo.value)) {
                                error.value = tx(en, "Escribe tu correo y te mandamos un enlace.", "Type your email and we'll send you a link.")
                            } else {
                                error.value = null
                                alcance.launch { info.value = CuentaLogica.olvidoClave(correo.value.trim(), en) }
                            }
                        }) { Text(tx(en, "¿Has olvidado la contraseña?", "Forgot your password?"), color = TintaEntrada.gris) }
                        OutlinedButton(onClick = {
                            pulsarEntrarConGoogle(alcance, trabajando, error, context, correo.value, en, info, clave, paseSalud,
                                pantalla, email, esperaHasta)
                        }, enabled = !trabajando.value, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = RoundedCornerShape(17.dp)) {
                            Image(painterResource(R.drawable.cuenta_logo_google), null, Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(tx(en, "Entrar con Google", "Continue with Google"), color = TintaEntrada.tinta, fontSize = 16.sp)
                        }
                    }
                    TextButton(onClick = {
                        pantalla.value = if (registro) PantallaCuenta.Entrada else PantallaCuenta.Registro
                        error.value = null; info.value = null
                    }) {
                        Text(if (registro) tx(en, "Ya tengo cuenta: entrar", "I have an account: sign in")
                            else tx(en, "¿No tienes cuenta? Créala", "No account? Create one"), color = TintaEntrada.turquesa)
                    }
                }
            }
        }
    }
}

// El error en rojo y el aviso en turquesa, si los hay.
@Composable
private fun Avisos(error: String?, info: String?) {
    error?.let { Text(it, Modifier.fillMaxWidth(), color = TintaEntrada.rojo, fontSize = 14.sp, textAlign = TextAlign.Center) }
    info?.let { Text(it, Modifier.fillMaxWidth(), color = TintaEntrada.turquesa, fontSize = 14.sp, textAlign = TextAlign.Center) }
}

/** Lanza [llamada] y reparte lo que contesta el servidor: dentro, pendiente de confirmar, falta la salud o el error. */
internal fun hacer(
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    context: Context,
    en: Boolean,
    clave: MutableState<String?>,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
    llamada: suspend () -> CuentaLogica.Respuesta,
) {
    trabajando.value = true
    error.value = null
    info.value = null
    alcance.launch {
        val r = llamada()
        trabajando.value = false
        when (r) {
            is CuentaLogica.Respuesta.Clave -> CuentaLogica.terminar(context, r.clave, false)
            is CuentaLogica.Respuesta.ClaveSinSalud -> CuentaLogica.terminar(context, r.clave, true)
            is CuentaLogica.Respuesta.FaltaSalud -> paseSalud.value = r.pase
            is CuentaLogica.Respuesta.Pendiente -> {
                email.value = r.email
                pantalla.value = PantallaCuenta.Revisa
                // Como en reenviarConfirmacionYAvisar: nunca menos de 60 s.
                esperaHasta.longValue = System.currentTimeMillis() + max(r.esperar, 60) * 1000L
            }
            is CuentaLogica.Respuesta.SinConfirmar -> {
                pantalla.value = PantallaCuenta.Revisa
                info.value = r.mensaje
            }
            is CuentaLogica.Respuesta.Existe -> error.value = r.mensaje
            is CuentaLogica.Respuesta.Error -> error.value = r.mensaje
        }
    }
}

/** Entrar, crear la cuenta o, con el pase de salud, aceptarlo. */
internal fun enviarFormulario(
    valido: Boolean,
    focus: FocusManager,
    correo: String,
    error: MutableState<String?>,
    en: Boolean,
    context: Context,
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    info: MutableState<String?>,
    clave: MutableState<String?>,
    usaPase: Boolean,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
) {
    if (usaPase) {
        usarPase(correo, error, context, alcance, trabajando, info, paseSalud, en, clave, pantalla, email, esperaHasta, paseSalud.value!!)
        return
    }
    if (!valido) {
        error.value = tx(en, "Escribe un correo válido.", "Enter a valid email.")
        return
    }
    focus.clearFocus()
    if (pantalla.value == PantallaCuenta.Registro) {
        hacer(alcance, trabajando, error, info, context, en, clave, paseSalud, pantalla, email, esperaHasta) {
            CuentaLogica.registrar(context, correo.trim(), clave.value.orEmpty())
        }
    } else {
        hacer(alcance, trabajando, error, info, context, en, clave, paseSalud, pantalla, email, esperaHasta) {
            CuentaLogica.entrarCorreo(context, correo.trim(), clave.value.orEmpty())
        }
    }
}

/** «Hecho» en el teclado de la contraseña: lo mismo que el botón. */
internal fun enviarFormularioDesdeCampo(
    valido: Boolean,
    focus: FocusManager,
    correo: String,
    error: MutableState<String?>,
    en: Boolean,
    context: Context,
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    info: MutableState<String?>,
    clave: MutableState<String?>,
    usaPase: Boolean,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
) = enviarFormulario(valido, focus, correo, error, en, context, alcance, trabajando, info, clave, usaPase, paseSalud,
    pantalla, email, esperaHasta)

/** Acepta el consentimiento de salud con el pase que dio el servidor al entrar. */
internal fun usarPase(
    correo: String,
    error: MutableState<String?>,
    context: Context,
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    info: MutableState<String?>,
    paseSalud: MutableState<String?>,
    en: Boolean,
    clave: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
    pase: String,
) {
    paseSalud.value = null
    hacer(alcance, trabajando, error, info, context, en, clave, paseSalud, pantalla, email, esperaHasta) {
        CuentaLogica.aceptarSalud(context, pase)
    }
}

/** Cambia el correo de la cuenta por confirmar a [correo], el nuevo. */
internal fun pulsarCambiarCorreo(
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    correo: String,
    en: Boolean,
    info: MutableState<String?>,
    clave: MutableState<String?>,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    esperaHasta: MutableLongState,
    email: MutableState<String?>,
) {
    if (!CuentaLogica.correoValido(correo)) {
        error.value = tx(en, "Escribe un correo válido.", "Enter a valid email.")
        return
    }
    val antes = email.value ?: return
    hacer(alcance, trabajando, error, info, context, en, clave, paseSalud, pantalla, email, esperaHasta) {
        cambiarCorreoAltaRespuesta(context, antes, clave.value.orEmpty(), correo.trim())
    }
}

/** Entrar con Google: pide al servidor el cliente web y, si lo hay, abre el panel de Google. */
internal fun pulsarEntrarConGoogle(
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    correo: String,
    en: Boolean,
    info: MutableState<String?>,
    clave: MutableState<String?>,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
) {
    error.value = null
    info.value = null
    alcance.launch {
        val id = CuentaGoogle.clienteWeb() ?: run {
            error.value = tx(en, "Entrar con Google no está disponible ahora.", "Google sign-in isn't available right now.")
            return@launch
        }
        pedirPaseYHacer(context, id, en, alcance, trabajando, error, info, clave, paseSalud, pantalla, email, esperaHasta)
    }
}
