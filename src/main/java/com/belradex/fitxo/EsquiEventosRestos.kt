package com.belradex.fitxo

// Lo que la pantalla de eventos llamaba y no existe en la app: la URL de la hoja abierta
// (Navegador no tiene url) y el paso a la estación vecina deslizando.
private fun esquiEventosPantallaRestos(nav: Navegador, estacion: String, ficha: MutableState<String?>, dialogoAbierto: MutableState<Boolean>) {
            EsquiEventosLista(vm, estado, t, webApp, fallo, onAbrirFicha = {
                ficha.value = it
                // Al abrir una hoja, URL con la etiqueta del evento; al cerrarla (null), la URL plana.
                nav.url(if (it != null) EsquiRutas.evento(estacion, it) else EsquiRutas.app("eventos", estacion))
            }, onAbrirDialogo = { dialogoAbierto.value = true }, onDeslizarDireccion = { dir ->
                if (dir != 0) {
                    // A direction of 0 never reaches here, and a null neighbour leaves the screen
                    // unchanged.
                    val siguiente = EsquiEstacionesNav.vecina(estacion, dir, EsquiEstacionesNav.Tipo.EVENTOS)
                    if (siguiente != null) {
                        // The open sheet belongs to the current station, so it is cleared before
                        // moving to the neighbouring one.
                        ficha.value = null
                        nav.url(EsquiRutas.app("eventos", siguiente.primero))
                        nav.a(EsquiEventos(siguiente.primero, siguiente.segundo))
                    }
                }
            }, onDeslizarUmbral = { nav.atras() })
}

// El envío que llamaba a un EsquiEventosLogica.enviarEvento que no existe; lo hace enviarFormulario.
private fun esquiEventosFormularioEnviarRestos(scope: CoroutineScope, uid: String) {
        scope.launch {
            try {
                // State is read again when the coroutine runs, not reused from the values
                // validated above.
                val err = EsquiEventosLogica.enviarEvento(
                    uid = uid,
                    nombre = formularioNombre(nombre),
                    lugar = formularioLugar(lugar),
                    fechaInicioMs = formularioMs(zone, formularioFechaInicio(fechaInicio)),
                    fechaFinMs = formularioMs(zone, formularioFechaFin(fechaFin)),
                    todoDia = formularioTodoElDia(todoElDia),
                    horaInicioMs = formularioMs(zone, formularioFechaInicio(fechaInicio), formularioHoraInicio(horaInicio)),
                    horaFinMs = formularioMs(zone, formularioFechaFin(fechaFin), formularioHoraFin(horaFin)),
                    adicionales = listOf(
                        adicional1.value, adicional2.value, adicional3.value, adicional4.value, adicional5.value,
                    ),
                )
                if (err != null) {
                    // Cleared before showing the error so the form accepts another attempt.
                    formularioSetEnviando(enviando, false)
                    // This message is shown as returned. Validation messages go through traducir.
                    formularioSetError(error, err)
                } else {
                    onDismiss()
                }
            } catch (_: Exception) {
                // Any exception clears the flag so the user can resubmit, and shows the translated
                // generic key "error".
                formularioSetEnviando(enviando, false)
                formularioSetError(error, traducir("error"))
            }
        }
}
