/*
 * Runs the single screen of a VPN client: the user enters a username and server host, picks a
 * tweak option, and taps connect. connect checks the network, saves the inputs to AppPreferences
 * and resolves a device id, asking for phone-state permission when needed. It then either reuses
 * profile 1 if that profile was updated in the last five minutes, or passes the activity to l.a,
 * whose a(Boolean) override fills and starts that profile. Both paths switch Core to profile 1,
 * get VPN consent in "vpn" mode and start the service, while ExpiryFetchTask fills expiredText.
 * Service state arrives through ServiceConnector callbacks and is drawn by applyState.
 */
package xyz.zenvelia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceDataStore

import com.github.shadowsocks.a.Core
import com.github.shadowsocks.b.BoundService
import com.github.shadowsocks.b.ServiceConnector
import com.github.shadowsocks.b.TrafficStats
import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.bg.l
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.database.d_2
import com.github.shadowsocks.f.DataStore
import com.github.shadowsocks.f.DataStoreListener
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.DirectBoot
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class MainActivity : AppCompatActivity(), ServiceConnector.Callback, DataStoreListener, l.a {
    companion object {
        /**
         * Held in the companion, so it is shared by every instance; applyState invokes it, when
         * non-null, with each new state.
         */
        private var stateListener: ((f_2) -> Unit)? = null
    }

    private lateinit var usernameInput: EditText
    private lateinit var serverHostInput: EditText
    private lateinit var statusText: TextView
    private lateinit var expiredText: TextView
    private lateinit var tweakSpinner: Spinner
    /**
     * Set only when ProfileManager.updateProfile returns without throwing; connect reads it with
     * lastLoginTime to decide whether the stored profile can be reused.
     */
    private var recentLogin=false
    /**
     * Unix time in whole seconds, from milliseconds divided by 1000 and kept as Int.
     */
    private var lastLoginTime=0
    lateinit var adView: AdView
    fun setStatus(text: CharSequence) {
        statusText.text = text
    }

    private var state: f_2 = f_2.Idle
    private fun applyState(state: f_2, msg: String? = null, animate: Boolean = false) {
        // A non-null msg is wrapped in the vpn_error string; the Stopped branch then keeps it
        // instead of clearing the status.
        if (msg != null) setStatus(getString(R.string.vpn_error, msg))
        this.state = state
        stateListener?.invoke(state)
        // Only Connected, Stopped and Connecting touch views; any other state only records the
        // state and notifies the listener.
        when (this.state) {
            f_2.Connected -> {
                // Inputs are disabled here and re-enabled only in Stopped; Connecting leaves them
                // as they were.
                serverHostInput.isEnabled = false
                usernameInput.isEnabled = false
                statusText.text = "Connected"
                connectButton.visibility= View.GONE
                disconnectButton.visibility = View.VISIBLE

            }
            f_2.Stopped -> {
                usernameInput.isEnabled=true
                serverHostInput.isEnabled=true
                if (msg == null) statusText.text = ""
                connectButton.setText(R.string.connect)
                connectButton.visibility=View.VISIBLE
                disconnectButton.visibility = View.GONE
            }
            f_2.Connecting -> {
                connectButton.setText(R.string.connecting)
                connectButton.visibility=View.VISIBLE
                disconnectButton.visibility = View.GONE
            }
            else -> {}
        }
    }
    private fun handleConnect(){
        connect()
    }
    private fun disconnect(){
        // The tap does nothing unless state.canStop() holds.
        if (state.canStop()) Core.stopService()
    }
    override fun onStateChanged(expectedState: f_2, profileName: String?, msg: String?) {
        applyState(expectedState, msg, true)
    }

    override fun onServiceConnected(service: BoundService) {
        // service.state is used as an index into f_2.values(), so 2 selects the third constant; a
        // RemoteException while reading it falls back to Idle.
        applyState(try {
            f_2.values()[service.state]
        } catch (e: RemoteException) {
            f_2.Idle
        })
    }

    override fun onServiceDisconnected() = applyState(f_2.Idle)

    override fun onBinderDied() {
        // The old binding is released before a new one is made with this activity as callback.
        serviceConnection.disconnect(this)
        serviceConnection.connect(this, this)
    }


    private var deviceId = ""
    /**
     * Yes-button handler of the rationale dialog; it makes the same request, so the answer reaches
     * onRequestPermissionsResult with the given code.
     */
    private class PermissionRationaleListener(private val activity: Activity, private val requestCode: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
        }
    }
    /**
     * Returns true when no request is needed (below API 23, or already granted) and false whenever
     * a dialog or request was started.
     */
    fun requestPhonePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    val listener = PermissionRationaleListener(activity, requestCode)
                    // The dialog can't be cancelled and has only the yes button, so closing it
                    // always leads to the system prompt.
                    AlertDialog.Builder(activity)
                        .setTitle("Permission Request")
                        .setMessage("To backup data state to our sever, we need your device id for authenticate")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, listener)
                        .show()
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
                }
                return false
            }
        }
        return true
    }
    /**
     * Returns false only when requiredPerm is true and READ_PHONE_STATE is missing; deviceId is
     * then left unchanged and a request with code 1000 starts. Otherwise sources are tried in
     * order, each in its own try so an exception moves on to the next: IMEI, ANDROID_ID, Wi-Fi
     * MAC, then a fixed value.
     */
    fun resolveDeviceId(requiredPerm:Boolean):Boolean{
        var res=true
        if(requiredPerm&&ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            requestPhonePermission(this,1000)
            res=false
        }else{
            try {
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26+ a device reporting two slots reads slot 0; any other count uses
                    // the default imei.
                    if (telephonyManager.phoneCount == 2) {
                        deviceId = telephonyManager.getImei(0)
                    } else {
                        deviceId = telephonyManager.imei
                    }
                } else {
                    deviceId = telephonyManager.deviceId
                }

            }catch (e:Exception){
                e.printStackTrace()
            }
            try{
                // Each fallback runs only while deviceId is still empty.
                if(deviceId==null||deviceId.isEmpty()){
                    deviceId = Settings.Secure.getString(App.deviceStorage.contentResolver, Settings.Secure.ANDROID_ID)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            try {
                if(deviceId==null||deviceId.isEmpty()){
                    val wifiMan = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wifiInf = wifiMan.connectionInfo
                    deviceId = wifiInf.macAddress
                    // Colons are removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
                    deviceId=deviceId.replace(":","")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            try {
                if(deviceId==null||deviceId.isEmpty()){
                    deviceId="000"
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
        return res
    }
    private class NoOpAdInitListener : OnInitializationCompleteListener {
        override fun onInitializationComplete(status: InitializationStatus) {}

        companion object {
            val instance = NoOpAdInitListener()
        }
    }
    /**
     * Ctrl+G takes the same path as the connect button, Ctrl+T is consumed with no action, and
     * every other shortcut returns false.
     */
    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        val handled = when {
            keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
                handleConnect()
                true
            }
            keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> true
            else -> false
        }
        return handled
    }
    private lateinit var connectButton:Button
    private lateinit var disconnectButton:Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When SingleInstanceActivity.a returns null, onCreate stops before any view is bound or
        // the service is connected.
        if (SingleInstanceActivity.a(this) == null) return
        setContentView(R.layout.activity2)
        MobileAds.initialize(this, NoOpAdInitListener.instance)
        adView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        usernameInput = findViewById(R.id.edUsername)
        serverHostInput = findViewById(R.id.edServerHost)
        statusText = findViewById(R.id.txtStatus)
        expiredText = findViewById(R.id.tvExpired)
        tweakSpinner = findViewById(R.id.tweak)
        // These keys must match the ones connect writes; they are case-sensitive.
        usernameInput.setText(AppPreferences.getInstance().getString("LoginUsername",""))
        serverHostInput.setText(AppPreferences.getInstance().getString("loginServerHost",""))
        tweakSpinner.setSelection(AppPreferences.getInstance().getInt("tweak", 0))
        connectButton=findViewById(R.id.btnConnect)
        connectButton.setOnClickListener { handleConnect() }
        disconnectButton=findViewById(R.id.btnDisconnect)
        disconnectButton.setOnClickListener { disconnect() }
        // Must follow the findViewById calls, since other applyState branches touch those views;
        // Idle itself changes no view.
        applyState(f_2.Idle)
        serviceConnection.connect(this, this)
        // Removed again in onDestroy.
        DataStore.addListener(this)
        // The object passed here repeats only the remote part of a(Boolean): when data is true it
        // copies the l.b values into profile 1. It sets no username, host, device id or tweak and
        // starts nothing.
        l.a(object : l.a {
            override fun a(data: Boolean) {
                ProfileManager.open()
                // Profile id 1 is the only profile this screen reads or writes; a new d_2 is made
                // when none is stored.
                var profile = ProfileManager.getProfile(1)
                if (profile != null) {

                } else {
                    profile = d_2()
                }
                profile.b(1)
                if (data) {
                    // The port text must parse as an Int after trimming, otherwise toInt throws
                    // NumberFormatException.
                    profile.a(l.b("port").trim().toInt())
                    profile.o(l.b("password").trim())
                    profile.l(l.b("encryption").trim())
                    profile.j(l.b("shadowURL").trim())
                    profile.f(l.b("http").trim())
                    profile.b(l.b("authURL").trim())
                    profile.a(l.b("accountURL").trim())
                    profile.d(l.b("expireDate").trim())
                    profile.d(l.a("ipv6"))
                    // The stored flag is the negation of l.a("udp_relay").
                    profile.c(!l.a("udp_relay"))
                    profile.m(l.b("profileName"))
                    try {
                        ProfileManager.updateProfile(profile)
                        recentLogin=true
                        lastLoginTime=(System.currentTimeMillis()/1000).toInt()

                    }catch (e:Exception){
                        e.printStackTrace()

                    }
                    DirectBoot.saveSelectedProfile()
                }
            }
        })
    }

    /**
     * Undoes the registrations made in onCreate and drops any rebind still queued on handler.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.removeListener(this)
        serviceConnection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }
    override fun onStart() {
        super.onStart()
        // The traffic interval is 500 while the activity is started and set back to 0 in onStop.
        serviceConnection.setTrafficInterval(500L)
    }

    override fun onStop() {
        serviceConnection.setTrafficInterval(0L)
        super.onStop()
    }
    /**
     * A new instance is built for each fetch, since an AsyncTask can execute only once.
     */
    private inner class ExpiryFetchTask: AsyncTask<String, String, String>() {
        override fun doInBackground(vararg parts: String): String {
            // doInBackground runs off the main thread, so the label change is posted to the UI
            // thread.
            this@MainActivity.runOnUiThread(java.lang.Runnable {
                expiredText.text="Checking"
            })
            var done = false
            var out=""
            var tries = 0
            // A failed request is tried again a second later, three times in all; if none is read
            // in full, "Unknown" comes back. An empty body comes back as "", which onPostExecute
            // shows as "Never".
            val params = parts.first()
            // retry until the request succeeds or the tries run out
            while(!done) {
                try {
                    val url= URL(params)
                    val connection=(url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        doOutput = false
                    }
                    try {
                        // Any failure from URL parsing to reading the body lands in the catch
                        // below.
                        BufferedReader(InputStreamReader(connection.getInputStream())).use { input ->
                            out = input.readText()
                            input.close()
                        }
                    } finally {
                        connection.disconnect()
                    }
                    done = true
                }catch (e:Exception){
                    // Trace: failures one and two set tries to 1 and 2 and sleep; the third makes
                    // it 3 and stops.
                    if (++tries < 3) Thread.sleep(1000) else { out = "Unknown"; done = true }
                }
            }
            return out
        }

        // onPostExecute displays the results of the AsyncTask.
        override fun onPostExecute(result: String) {
            if(result.isEmpty()){
                expiredText.text="Never"
            }else {
                expiredText.text = result
            }
        }

    }
    /**
     * Only the first grant result and request code 1000 are handled; a denial does nothing here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(grantResults.size>0){

            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                when(requestCode){
                    1000->{
                        // With requiredPerm false the permission check is skipped, so this returns
                        // true and the block always runs.
                        if (resolveDeviceId(false)){
                            if(deviceId==null||deviceId.isEmpty()){
                                setStatus("Could not take device id, login with UUID")
                                // A stored "UUID" wins over the fresh one, so the random value is
                                // kept only the first time and reused afterwards.
                                deviceId= UUID.randomUUID().toString()
                                deviceId = AppPreferences.getInstance().getString("UUID",deviceId)
                                AppPreferences.getInstance().putString("UUID",deviceId)
                            }
                            try {
                                // This activity implements l.a and is passed to it; any exception
                                // is shown as the status.
                                l.a(this)
                            }catch (e:Exception){
                                e.printStackTrace()
                                setStatus(e.localizedMessage)
                            }
                        }

                    }
                }

            }
        }
    }
    /**
     * Only failure cases set msg and reach setStatus at the end; other paths return early.
     */
    private fun connect(){
        val msg:String
        if(!isNetworkAvailable()){
            msg="Network is not available, please check!"
        }else{
            if(usernameInput.text.isNotEmpty()){
                AppPreferences.getInstance().putString("LoginUsername",usernameInput.text.toString().trim())
                AppPreferences.getInstance().putString("loginServerHost",serverHostInput.text.toString().trim())
                AppPreferences.getInstance().getBoolean("LoginRememberMe",true)
                AppPreferences.getInstance().putInt("tweak",tweakSpinner.selectedItemPosition)
                // When permission is missing this returns false and has already started a request.
                val haveDeviceId=resolveDeviceId(true)
                if (haveDeviceId){
                    if(deviceId==null||deviceId.isEmpty()){
                        setStatus("Could not take device id, login with UUID")
                        deviceId= UUID.randomUUID().toString()
                        deviceId = AppPreferences.getInstance().getString("UUID",deviceId)
                        AppPreferences.getInstance().putString("UUID",deviceId)
                    }

                    val nowUnixTime=(System.currentTimeMillis()/1000).toInt()
                    // reuse the stored remote config if it was fetched within the last five minutes
                    if(recentLogin&&(nowUnixTime-lastLoginTime<=300)){
                        ProfileManager.open()
                        var profile = ProfileManager.getProfile(1)
                        if (profile != null) {

                        } else {
                            profile = d_2()
                        }
                        profile.b(1)
                        // Only the user fields are refreshed; remote values stay as last stored.
                        profile.k(usernameInput.text.toString().trim())
                        profile.i(serverHostInput.text.toString().trim())
                        profile.c(deviceId)
                        profile.n(tweakSpinner.selectedItem.toString())
                        try {
                            ProfileManager.updateProfile(profile)
                        }catch (e:Exception){
                            e.printStackTrace()

                        }
                        ExpiryFetchTask().execute(profile.g()+"?username="+profile.s())
                        Core.switchProfile(1)
                        DirectBoot.saveSelectedProfile()
                        if (DataStore.serviceMode == "vpn") {
                            // prepare returns an Intent while the user must still approve the VPN;
                            // null means approval is held, so the result handler is called
                            // directly with RESULT_OK to reach Core.startService.
                            val intent = VpnService.prepare(this)
                            if (intent != null) {
                                startActivityForResult(intent, 1)
                            } else {
                                onActivityResult(1, Activity.RESULT_OK, null)
                            }
                        } else {
                            Core.startService()
                        }
                        return
                    }else{
                        try {
                            l.a(this)
                        }catch (e:Exception){
                            e.printStackTrace()
                            setStatus(e.localizedMessage)
                        }

                    }
                }else{
                    requestPhonePermission(this,1000)
                }
                return

            }else{
                msg="Please enter username"
            }
        }
        setStatus(msg)
    }

    /**
     * With success false the stored remote values stay and an error is shown, yet the user fields
     * are still written, the login time marked on a good update, and the service started as in
     * connect.
     */
    override fun a(success: Boolean) {
        ProfileManager.open()
        var profile = ProfileManager.getProfile(1)
        if (profile != null) {

        } else {
            profile = d_2()
        }
        profile.b(1)
        if (success) {
            profile.a(l.b("port").trim().toInt())
            profile.o(l.b("password").trim())
            profile.l(l.b("encryption").trim())
            profile.j(l.b("shadowURL").trim())
            profile.f(l.b("http").trim())
            profile.b(l.b("authURL").trim())
            profile.a(l.b("accountURL").trim())
            profile.d(l.b("expireDate").trim())
            profile.d(l.a("ipv6"))
            profile.c(!l.a("udp_relay"))
            profile.m(l.b("profileName"))
        } else {
            setStatus("Could not take the remote config")
        }
        profile.k(usernameInput.text.toString().trim())
        profile.i(serverHostInput.text.toString().trim())
        profile.c(deviceId)
        profile.n(tweakSpinner.selectedItem.toString())
        try {
            ProfileManager.updateProfile(profile)
            recentLogin=true
            lastLoginTime=(System.currentTimeMillis()/1000).toInt()
        }catch (e:Exception){
            e.printStackTrace()
        }
        ExpiryFetchTask().execute(profile.g()+"?username="+profile.s())
        Core.switchProfile(1)
        DirectBoot.saveSelectedProfile()
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                startActivityForResult(intent, 1)
            } else {
                onActivityResult(1, Activity.RESULT_OK, null)
            }
        } else {
            Core.startService()
        }
    }

    /**
     * Handler() with no Looper binds to the thread building the activity, and field initializers
     * run before onCreate uses it.
     */
    private val handler= Handler()
    private val serviceConnection=ServiceConnector(handler,true)
    override fun onTrafficPersisted(profileId: Long) {

    }

    override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
        if(state==f_2.Stopping) {
        }
    }
    override fun onKeyChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                // reset the connection to toggle service
                serviceConnection.disconnect(this)
                serviceConnection.connect(this, this)
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code 1 comes from the consent flow in connect and a(Boolean), including
            // their direct call when no consent is needed.
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    Core.startService()

                } else {
                    setStatus(getString(R.string.vpn_permission_denied))
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
    fun isNetworkAvailable(): Boolean {
        // On API 23+ only Wi-Fi, cellular or Ethernet transports count; a missing manager, network
        // or capabilities gives false. Older versions accept only TYPE_WIFI or TYPE_MOBILE.
        val connectivityManager = (App.deviceStorage.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val actNw =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
            when {
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    true
                }
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    true
                }
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    true
                }
                else -> false
            }
        }else{
            val networkInfo =connectivityManager.activeNetworkInfo
            networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
        }
    }

}
