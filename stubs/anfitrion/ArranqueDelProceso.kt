// Stand-in for the part of Android's process start that Robolectric leaves out in tests: the content
// providers the manifest declares are created before Application.onCreate (androidx.startup's
// InitializationProvider starts WorkManager there). Each app Robolectric starts is a new process, so
// the startup and WorkManager instances of the previous one go first. Registered in
// src/test/resources/robolectric.properties. Not part of the app.
package com.belradex.fitxo.anfitrion

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowInstrumentation

@Implements(Instrumentation::class)
class ArranqueDelProceso : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        for ((clase, campo) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance")) clase.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach { info ->
            val p = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            p.attachInfo(app, info)
            info.authority.split(';').forEach { ShadowContentResolver.registerProviderInternal(it, p) }
        }
        app.onCreate()
    }
}
