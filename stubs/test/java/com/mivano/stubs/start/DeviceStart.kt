// Stand-in for the device's side of an app start under Robolectric (the launcher and the process
// start): the application the manifest names is created, the host's settings are put in place
// before its onCreate, then the launcher activity's intent is resolved from the manifest.
package com.mivano.stubs.start

import android.app.Application
import android.content.Intent
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import com.mivano.stubs.keystore.InMemoryAndroidKeyStore
import org.robolectric.RuntimeEnvironment

/**
 * The caller's Robolectric class must be annotated `@LazyApplication(LazyLoad.ON)`, so that the
 * application is created here, on first use, and not before the test body runs.
 */
object DeviceStart {

    /**
     * Creates the manifest's application; [prepare] runs once it is attached and before its
     * onCreate, as settings already on the device would be. The keystore stand-in is registered
     * first: the app's encrypted preferences need it.
     */
    fun startApplication(prepare: (Application) -> Unit): Application {
        InMemoryAndroidKeyStore.install()
        val callback = ApplicationLifecycleCallback { app, stage ->
            if (stage == ApplicationStage.PRE_ON_CREATE) prepare(app)
        }
        val monitor = ApplicationLifecycleMonitorRegistry.getInstance()
        monitor.addLifecycleCallback(callback)
        try {
            // The prepare callback writes settings just before onCreate, where on a device they
            // would already be stored from an earlier run.
            return RuntimeEnvironment.getApplication()
        } finally {
            monitor.removeLifecycleCallback(callback)
        }
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    fun launcherIntent(app: Application): Intent =
        requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) {
            "no launcher activity in the manifest"
        }
}
