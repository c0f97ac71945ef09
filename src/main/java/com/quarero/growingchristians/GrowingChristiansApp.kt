/*
 * Application startup: loads the catalog, opens the store on AppDatabase, and sets up the audio
 * player and downloads before any activity is created.
 */
package com.quarero.growingchristians

import android.app.Application
import android.content.pm.ApplicationInfo
import android.net.Uri
import java.io.File
import kotlinx.coroutines.launch

class GrowingChristiansApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Catalog.load(this)
        Store.init(AppDatabase.get(this))
        AudioPlayer.init(this)
        Downloads.init(this)

        // debuggable builds: import a one-time seed backup, then delete it
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            val seed = File(filesDir, "screenshot_seed.json")
            // Because launch returns at once, onCreate does not wait for the import, and the file
            // is deleted only after the import returns, inside the same coroutine.
            if (seed.exists()) Store.scope.launch {
                Backup.import(this@GrowingChristiansApp, Uri.fromFile(seed))
                seed.delete()
            }
        }
    }
}
