/*
 * Initializes the shared service locator and then the appearance mode when the application process
 * is created.
 */
package com.ixronex.oriko

import android.app.Application
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.ui.theme.AppearanceMode

class OrikoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        AppearanceMode.init(this)
    }
}
