/*
 * Runs the given callback from a suspending context and returns its result.
 */
package com.belradex.fitxo

suspend fun ejecutarMas(mas: () -> Unit) = mas()
