/*
 * Drives MainActivity under Robolectric against a VpnService built by the test. That service's
 * ServiceBinder is registered as the answer to binds of VpnService, so the screen connects to the
 * same binder the test inspects. Robolectric only queues the start commands the screen sends;
 * deliverCommand hands the next one to the service and drains the main looper. idleUntil waits for
 * results of background work, such as fetches from the local server that stubServer launches.
 * Several tests install an AsyncTask executor that runs nothing, so any task the screen submits
 * there never runs.
 */
package xyz.zenvelia.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.github.shadowsocks.b.BoundService
import com.github.shadowsocks.b.ServiceConnector
import com.github.shadowsocks.b.TrafficStats
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.bg.ServiceBinder
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.f.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: App
    private lateinit var service: VpnService
    private lateinit var binder: ServiceBinder

    @Before
    fun hostStartsTheService() {
        app = App.app
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        service = Robolectric.buildService(VpnService::class.java).create().get()
        // An Intent with no action makes VpnService.onBind return its ServiceBinder rather than
        // the system VPN binder.
        binder = service.onBind(Intent()) as ServiceBinder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java), binder)
    }

    private val screens = ArrayList<ActivityController<MainActivity>>()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }

    @After
    fun closeScreens() = screens.forEach { it.destroy() }

    private fun idleUntil(done: () -> Boolean) {
        // Background work gets up to ten seconds. Each pass drains the main looper before checking
        // done, so posted results land first, and then sleeps 20 ms to let other threads run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun <T : View> ActivityController<MainActivity>.view(id: Int): T = get().findViewById(id)

    private fun ActivityController<MainActivity>.connect(username: String, serverHost: String) {
        view<EditText>(R.id.edUsername).setText(username)
        view<EditText>(R.id.edServerHost).setText(serverHost)
        view<Button>(R.id.btnConnect).performClick()
    }

    /** Runs the host's part of a start or stop command that the app sent. */
    private fun deliverCommand() {
        // nextStartedService removes the intent it returns, so each call delivers exactly one
        // queued command.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRestoresWhatConnectSaved() {
        ShadowPausedAsyncTask.overrideExecutor {}
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.view<Spinner>(R.id.tweak).setSelection(2)
        // This screen is built without start() so that it can be destroyed here, before the second
        // screen reads back what Connect saved.
        first.connect("alice", "vpn.example")
        first.destroy()

        val screen = start()
        assertEquals("alice", screen.view<EditText>(R.id.edUsername).text.toString())
        assertEquals("vpn.example", screen.view<EditText>(R.id.edServerHost).text.toString())
        assertEquals(2, screen.view<Spinner>(R.id.tweak).selectedItemPosition)
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.btnConnect).visibility)
        assertEquals(View.GONE, screen.view<Button>(R.id.btnDisconnect).visibility)

        // A second screen built while the first still runs finishes at once.
        assertTrue(start().get().isFinishing)
    }

    private fun stubServer(): Process {
        val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java")
            .redirectErrorStream(true).start()
        // The server prints its first line only after server.start(), so reading that line blocks
        // until it is listening.
        server.inputStream.bufferedReader().readLine()
        return server
    }

    /**
     * open returns early once the database path matches, so calling it before each read is cheap;
     * id 1 is the profile the checks read back.
     */
    private fun savedProfile() = ProfileManager.run { open(); getProfile(1) }?.v

    @Test
    fun profileRoundTripsThroughTheManager() {
        val profile = com.github.shadowsocks.database.d_2()
        // The setters are overloaded by parameter type, so b(1) sets id and b("auth") sets
        // authURL; d and c likewise split by String or Boolean.
        profile.b(1); profile.a(8388); profile.o("pw"); profile.l("aes"); profile.j("s"); profile.f("h")
        profile.b("auth"); profile.a("account"); profile.d("2027"); profile.d(true); profile.c(false)
        profile.m("name"); profile.k("alice"); profile.i("host"); profile.c("device"); profile.n("Tweak 1")
        ProfileManager.open()
        ProfileManager.updateProfile(profile)
        assertEquals(profile.v.toString(), savedProfile()!!.toString())
        // An id with no row yields null rather than an exception.
        assertEquals(null, ProfileManager.getProfile(2))
    }

    @Test
    fun startSavesTheConfigAndConnectShowsTheExpiry() {
        val server = stubServer()
        try {
            val screen = start()
            idleUntil { savedProfile() != null }
            assertEquals(8388, savedProfile()!!.getInt("port"))
            assertEquals("chacha20-ietf-poly1305", savedProfile()!!.getString("method"))
            assertEquals(false, savedProfile()!!.getBoolean("udp"))

            screen.connect("alice", "vpn.example")
            idleUntil { screen.view<TextView>(R.id.tvExpired).text == "2027-06-30" }
            // Within five minutes of the fetch, Connect reuses the saved config.
            screen.connect("nobody", "vpn.example")
            idleUntil { screen.view<TextView>(R.id.tvExpired).text == "Never" }
            // The second Connect overwrote the username in the saved profile.
            assertEquals("nobody", savedProfile()!!.getString("username"))
        } finally {
            // The server process is killed even when an assertion fails.
            server.destroy()
        }
    }

    @Test
    fun connectWithoutConfigStillSavesTheUser() {
        val screen = start()
        screen.connect("alice", "vpn.example")
        idleUntil { screen.view<TextView>(R.id.txtStatus).text == "Could not take the remote config" }
        // With no account link saved, the expiry lookup gives up instead of retrying forever.
        idleUntil { screen.view<TextView>(R.id.tvExpired).text == "Unknown" }
        assertEquals("alice", savedProfile()!!.getString("username"))
        assertEquals("vpn.example", savedProfile()!!.getString("serverHost"))
        assertEquals(false, savedProfile()!!.has("port"))
    }

    /**
     * Records each state the binder reports, in order, and ignores every other callback.
     */
    private class StateRecorder : ServiceConnector.Callback {
        val states = ArrayList<f_2>()
        override fun onStateChanged(expectedState: f_2, profileName: String?, msg: String?) { states.add(expectedState) }
        override fun onServiceConnected(service: BoundService) {}
        override fun onServiceDisconnected() {}
        override fun onBinderDied() {}
        override fun onTrafficPersisted(profileId: Long) {}
        override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {}
    }

    @Test
    fun connectAndDisconnectDriveTheService() {
        ShadowPausedAsyncTask.overrideExecutor {}
        val screen = start()
        val recorder = StateRecorder().also { binder.callbacks.add(it) }
        screen.connect("alice", "vpn.example")
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        deliverCommand()
        // Tunnel.start accepts a profile with a server host, so one delivered start yields exactly
        // Connecting and then Connected.
        assertEquals(listOf(f_2.Connecting, f_2.Connected), recorder.states)
        assertEquals("Connected", screen.view<TextView>(R.id.txtStatus).text.toString())
        assertEquals(false, screen.view<EditText>(R.id.edUsername).isEnabled)
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.btnDisconnect).visibility)

        screen.view<Button>(R.id.btnDisconnect).performClick()
        deliverCommand()
        assertEquals(listOf(f_2.Connecting, f_2.Connected, f_2.Stopping, f_2.Stopped), recorder.states)
        assertEquals("", screen.view<TextView>(R.id.txtStatus).text.toString())
        assertEquals(true, screen.view<EditText>(R.id.edUsername).isEnabled)
        assertEquals(View.VISIBLE, screen.view<Button>(R.id.btnConnect).visibility)
    }

    @Test
    fun serviceErrorsAndRefusalsShowAndModeChangesRebind() {
        ShadowPausedAsyncTask.overrideExecutor {}
        val screen = start()
        // An empty server host makes Tunnel.start throw "No server host", so start reports Stopped
        // with that message, which the status shows through vpn_error.
        screen.connect("alice", "")
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        deliverCommand()
        val status = screen.view<TextView>(R.id.txtStatus)
        assertEquals(app.getString(R.string.vpn_error, "No server host"), status.text.toString())

        // Makes VpnService.prepare return an Intent, as it does when the user has not yet
        // consented to the VPN.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        screen.connect("alice", "vpn.example")
        idleUntil { shadowOf(screen.get()).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(consent.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.vpn_permission_denied), status.text.toString())

        val proxy = Robolectric.buildService(ProxyService::class.java).create().get().onBind(Intent()) as ServiceBinder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), proxy)
        // Core.serviceClass now picks ProxyService. Writing through DataStore notifies its
        // listeners, and the test expects the screen to rebind, moving its callback from the VPN
        // binder to the proxy binder.
        DataStore.putString("serviceMode", "proxy")
        idleUntil { proxy.callbacks.contains(screen.get()) }
        assertEquals(false, binder.callbacks.contains(screen.get()))
    }
}
