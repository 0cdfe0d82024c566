/*
 * Runs two suspending steps in sequence as one coroutine body: first PerfilNativa$cargar with the
 * unit, pending, language, form, base, profile, error and photo state holders, then
 * PerfilNativa$cargarSeguimiento with the seguimiento holder. label records which call is in
 * flight, so a later resume of invokeSuspend continues after that call. create builds a new
 * instance with the same captured references and a new continuation, and invoke runs that fresh
 * instance so each launch starts at label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

internal class `PerfilNativaKt$PerfilNativa$2$1$o$1$1`(
    @JvmField val `$prueba`: Boolean,
    @JvmField val `$c`: Context,
    @JvmField val `$unidades$delegate`: MutableState<UnidadesPerfil>,
    @JvmField val `$pendientes$delegate`: MutableState<PendientesPerfil>,
    @JvmField val `$idiomaApp$delegate`: MutableState<String>,
    @JvmField val `$form$delegate`: MutableState<FormPerfil>,
    @JvmField val `$base$delegate`: MutableState<FormPerfil>,
    @JvmField val `$datos$delegate`: MutableState<MiPerfil>,
    @JvmField val `$fallo$delegate`: MutableState<String>,
    @JvmField val `$foto$delegate`: MutableState<ImageBitmap>,
    @JvmField val `$en`: Boolean,
    @JvmField val `$seguimiento$delegate`: MutableState<Pair<Int, Int>>,
    continuation: Continuation<`PerfilNativaKt$PerfilNativa$2$1$o$1$1`>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * label is written before each suspending call, so after a suspension it names the step to
     * resume past.
     */
    @JvmField
    var label: Int = 0

    // State machine: label 0 runs cargar, label 1 runs cargarSeguimiento, label 2 finishes.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val coroutineSuspended = COROUTINE_SUSPENDED
        val label = this.label
        // A resume with label 1 falls through to the cargarSeguimiento step below. A resume with
        // label 2 just returns Unit.
        if (label != 0) {
            if (label != 1) {
                if (label != 2) {
                    // Only a label outside 0, 1 and 2 reaches this throw, and invokeSuspend itself
                    // never sets such a value.
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                result.throwOnFailure()
                return Unit
            }
            // throwOnFailure rethrows any exception cargar finished with, so a failed first step
            // stops the body before cargarSeguimiento runs.
            result.throwOnFailure()
        } else {
            result.throwOnFailure()
            val prueba = this.`$prueba`
            val c = this.`$c`
            val unidades = this.`$unidades$delegate`
            val pendientes = this.`$pendientes$delegate`
            val idiomaApp = this.`$idiomaApp$delegate`
            val form = this.`$form$delegate`
            val base = this.`$base$delegate`
            val datos = this.`$datos$delegate`
            val fallo = this.`$fallo$delegate`
            val foto = this.`$foto$delegate`
            val en = this.`$en`
            // label must be set to 1 before the call. If cargar suspends, the resumed
            // invokeSuspend then skips past it instead of calling it a second time.
            this.label = 1
            // Passing this as the continuation means a COROUTINE_SUSPENDED return leaves this
            // object to be resumed later, so the body returns immediately.
            if (PerfilNativaKt.`PerfilNativa$cargar`(prueba, c, unidades, pendientes, idiomaApp, form, base, datos, fallo, foto, en, this) === coroutineSuspended) {
                return coroutineSuspended
            }
        }
        // The fields are read again here because a resume arriving with label 1 never ran the
        // first branch's locals.
        val prueba = this.`$prueba`
        val seguimiento = this.`$seguimiento$delegate`
        this.label = 2
        if (PerfilNativaKt.`PerfilNativa$cargarSeguimiento`(prueba, seguimiento, this) === coroutineSuspended) {
            return coroutineSuspended
        }
        // Reached when cargarSeguimiento finishes without suspending, so the body completes in the
        // same pass.
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return `PerfilNativaKt$PerfilNativa$2$1$o$1$1`(this.`$prueba`, this.`$c`, this.`$unidades$delegate`, this.`$pendientes$delegate`, this.`$idiomaApp$delegate`, this.`$form$delegate`, this.`$base$delegate`, this.`$datos$delegate`, this.`$fallo$delegate`, this.`$foto$delegate`, this.`$en`, this.`$seguimiento$delegate`, completion as Continuation<`PerfilNativaKt$PerfilNativa$2$1$o$1$1`>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Result.success(Unit) starts the new instance at label 0 with no failure for
        // throwOnFailure to rethrow.
        return (create(scope, continuation) as `PerfilNativaKt$PerfilNativa$2$1$o$1$1`).invokeSuspend(Result.success(Unit))
    }
}
