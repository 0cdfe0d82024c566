// Stand-in for Google Play services' fused location provider, which Robolectric lacks: the client
// that LocationServices hands out is answered from Android's LocationManager, so a location given
// with Robolectric's ShadowLocationManager.simulateLocation reaches the app's LocationCallbacks.
// Registered in robolectric.properties (shadows, instrumentedPackages); not part of the app.
package com.belradex.fitxo.dispositivos

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class SombraUbicacion {
    companion object {
        private val escuchas = WeakHashMap<LocationCallback, LocationListener>()

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(c: Context): FusedLocationProviderClient {
            val lm = c.getSystemService(LocationManager::class.java)!!
            val tipo = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(tipo.classLoader, arrayOf(tipo)) { yo, m, a ->
                when {
                    m.name == "requestLocationUpdates" && a[1] is LocationCallback -> {
                        val cb = a[1] as LocationCallback
                        val l = LocationListener { cb.onLocationResult(LocationResult.create(listOf(it))) }
                        escuchas[cb] = l
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, (a[0] as LocationRequest).intervalMillis, 0f, l, a[2] as Looper)
                        Tasks.forResult<Void>(null)
                    }
                    m.name == "removeLocationUpdates" && a[0] is LocationCallback -> {
                        escuchas.remove(a[0])?.let { lm.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    m.name == "getLastLocation" -> Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    m.name == "equals" -> yo === a[0]
                    m.name == "hashCode" -> System.identityHashCode(yo)
                    m.name == "toString" -> "FusedLocationProviderClient de prueba"
                    else -> Tasks.forException<Any>(UnsupportedOperationException(m.name))
                }
            } as FusedLocationProviderClient
        }
    }
}

/** Stand-in for the device's geocoder (Robolectric's answers only a call the app doesn't make): the places a test sets, found by name. */
@Implements(android.location.Geocoder::class)
class SombraGeocoder {
    companion object {
        val sitios = mutableListOf<android.location.Address>()
        @JvmStatic @Implementation fun isPresent() = true
        @JvmStatic @org.robolectric.annotation.Resetter fun reiniciar() = sitios.clear()
    }

    @Implementation
    fun getFromLocationName(q: String, max: Int, a: Double, b: Double, c: Double, d: Double): List<android.location.Address> =
        sitios.filter { it.featureName.orEmpty().contains(q.trim(), ignoreCase = true) }.take(max)
}
