// Stand-in for the Android host: Robolectric launches MainActivity as the launcher would. start() prints the screen.
package co.priletor.crew

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidHost {
    @Test
    fun start() {
        val app = launch(RelayStandIn(0).url())
        val lines = listOf(R.id.tvAccountId, R.id.tvRootPub, R.id.tvDevicesList).map { app.findViewById<TextView>(it) }
        waitFor { lines[2].text.isNotEmpty() }
        lines.forEach { println(it.text) }
    }

    companion object {
        fun launch(relayUrl: String): MainActivity {
            Security.addProvider(AndroidKeyStoreStandIn)
            val context = RuntimeEnvironment.getApplication()
            context.getSharedPreferences("crew", 0).edit().putString("relay_url", relayUrl).commit()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get() as MainActivity
        }

        fun waitFor(done: () -> Boolean) {
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }
    }
}
