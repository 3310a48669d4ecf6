package xyz.zenvelia.app

import android.app.Application
import android.content.Context
import android.os.Build

class App : Application() {
    companion object {
        lateinit var app: App
        /** Storage that can be read before the user first unlocks the device, where there is such. */
        lateinit var deviceStorage: Context
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        deviceStorage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) createDeviceProtectedStorageContext() else this
    }
}
