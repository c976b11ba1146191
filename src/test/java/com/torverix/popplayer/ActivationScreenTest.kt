package com.torverix.popplayer

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @Test
    fun launcherShowsDeviceCodeAndKey() {
        // No backend answers on this loopback port: the screen shows its error state, sends nothing out.
        Prefs.setBackendUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9")
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.tvCode).text.toString()
        assertTrue(code, Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(code))
        val key = activity.findViewById<TextView>(R.id.tvKey).text.toString()
        assertTrue(key, key.length >= 32 && key != "—")
    }
}
