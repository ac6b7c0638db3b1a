/*
 * Sets up process-wide services when the app starts: crash reporting, Koin singletons for the like
 * and favourite databases, the API service, preferences and a data-usage tracker, then Fresco
 * image loading.
 */
package org.fenrovik.expres

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.drawee.backends.pipeline.Fresco
import io.fabric.sdk.android.Fabric
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.fenrovik.expres.tasks.LoadPlaylistLiveData
import org.fenrovik.expres.utils.StreamUtils
import org.fenrovik.expreslib.ExpresClient
import org.fenrovik.expreslib.ExpresPreferences
import org.fenrovik.expreslib.db.FavouriteDbHelper
import org.fenrovik.expreslib.db.LikeDbHelper
import org.fenrovik.expreslib.utils.UsedDataTimeTracker

class App : MultiDexApplication() {

    private val appModule = module {
        single { LikeDbHelper(androidContext()) }
        single { FavouriteDbHelper(androidContext()) }
        single { ExpresClient(null).service }
        single { applicationContext.getSharedPreferences("expres_settings", Context.MODE_PRIVATE).let { ExpresPreferences(it) } }
        // get() has Koin resolve the constructor argument from the singletons declared above.
        single { UsedDataTimeTracker(get()) }
    }

    /**
     * Built on first access, then one instance is shared through the App object.
     */
    val loadPlaylistLiveData by lazy { LoadPlaylistLiveData() }

    override fun onCreate() {
        super.onCreate()

        val crashlyticsKit = Crashlytics.Builder()
            .core(CrashlyticsCore.Builder().disabled(false).build())
            .build()

        Fabric.with(this, crashlyticsKit)

        startKoin {
            // Registering the context first lets the database helpers' androidContext() calls
            // resolve.
            androidContext(this@App)
            modules(appModule)
        }

        Fresco.initialize(this)
        // Cleared on each process start, so the Wi-Fi alert is not kept hidden.
        StreamUtils.isHideWifiAlertDialog = false
    }
}
