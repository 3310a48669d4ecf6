package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import xyz.zenvelia.app.App
import xyz.zenvelia.app.R
import java.net.URL

/** The remote config: a JSON object fetched from the URL in the config_url setting. */
object l {
    interface a {
        fun a(success: Boolean)
    }

    private var config = JSONObject()

    /** Fetches the config in the background; [listener] hears on the main thread whether it came. */
    fun a(listener: a) {
        val url = App.app.getString(R.string.config_url)
        val main = Handler(Looper.getMainLooper())
        Thread {
            val fetched = try {
                JSONObject(URL(url).readText())
            } catch (e: Exception) {
                null
            }
            main.post {
                if (fetched != null) config = fetched
                listener.a(fetched != null)
            }
        }.start()
    }

    fun b(key: String): String = config.optString(key)
    fun a(key: String) = config.optBoolean(key)
}
