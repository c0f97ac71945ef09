package com.quarero.growingchristians

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * What Android does around the app and Robolectric doesn't: binding to PlaybackService starts it,
 * and each test is a new process, so the app's objects start empty again.
 */
class AppHost : ExternalResource() {
    private lateinit var service: ServiceController<PlaybackService>
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    override fun after() {
        service.destroy()
        Store.scope.coroutineContext.cancelChildren()
        AppDatabase.get(app).close()
        clear(AppDatabase::class.java, "instance")
        clear(Store::class.java, "dao")
        clear(AudioPlayer::class.java, "controller")
        @Suppress("UNCHECKED_CAST")
        (field(AudioPlayer::class.java, "_state").get(null) as MutableStateFlow<PlayerState>).value = PlayerState()
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    private fun clear(owner: Class<*>, name: String) = field(owner, name).set(null, null)
}
