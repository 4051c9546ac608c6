// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher: hands application events to Expo packages' listeners.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  /** An Expo package's application listener (the app links no Expo package, so none are registered). */
  interface ApplicationLifecycleListener {
    fun onCreate(application: Application) {}
    fun onConfigurationChanged(newConfig: Configuration) {}
  }

  @JvmStatic val listeners = java.util.concurrent.CopyOnWriteArrayList<ApplicationLifecycleListener>()

  /** The application whose creation was last dispatched. */
  @Volatile @JvmStatic var createdApplication: Application? = null
    private set

  @JvmStatic fun onApplicationCreate(application: Application) {
    createdApplication = application
    listeners.forEach { it.onCreate(application) }
  }

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
