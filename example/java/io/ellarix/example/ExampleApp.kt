package io.ellarix.example

import android.app.Application
import io.ellarix.cloudinject.CloudInjectSDK
import io.ellarix.cloudinject.analytics.koin.analyticsLogger
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The example app: the SDK reports to a gateway on this machine, and Koin's lines go to it too. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CloudInjectSDK.setup(this, mapOf("l" to "127.0.0.1", "r" to "5000", "ls" to "true"))
        startKoin {
            analyticsLogger()
            modules(module { single { getString(R.string.hello) } })
        }
    }
}
