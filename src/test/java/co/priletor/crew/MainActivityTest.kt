package co.priletor.crew

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import co.priletor.crew.AndroidHost.Companion.launch
import co.priletor.crew.AndroidHost.Companion.waitFor
import com.google.zxing.client.android.Intents
import java.net.URL
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.encoders.Hex
import org.json.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val relay = RelayStandIn(0)
    private val app by lazy { launch(relay.url()) }

    @After
    fun stopRelay() = relay.stop()

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = app.findViewById<View>(id).performClick()
    private fun sasShown() = app.findViewById<View>(R.id.sasCard).isShown
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun relayGet(path: String) = URL(relay.url() + path).readText()

    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    private fun noBiometric() = Shadow.extract<ShadowBiometricManager>(
        getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    private fun offer(id: String, name: String) = """{"relay_url": "${relay.url()}", "nonce_hex": "a1b2",
        "host_eph_pub_hex": "${"ab".repeat(32)}",
        "device": {"device_id": "$id", "device_name": "$name"}}"""

    private fun paste(json: String, shown: Boolean = true) {
        click(R.id.btnPasteOffer)
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(json)
        confirm()
        if (shown) waitFor { sasShown() }
    }

    @Test
    fun startShowsTheSameAccountUntilAppDataIsCleared() {
        assertEquals("Account ID: ${app.crypto.accountId}", text(R.id.tvAccountId))
        assertEquals("IK_root: ${app.crypto.rootPubHex.take(24)}…", text(R.id.tvRootPub))
        assertEquals(app.crypto.accountId, launch(relay.url()).crypto.accountId)
        getApplication().getSharedPreferences("crew", 0).edit().clear().commit()
        assertNotEquals(app.crypto.accountId, launch(relay.url()).crypto.accountId)
    }

    @Test
    fun recoveryKeyIsRevealedAfterConfirmAndStaysTheSame() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        click(R.id.btnShowRecovery)
        assertNull(ShadowDialog.getLatestDialog())
        setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        noBiometric()
        val shown = (1..2).map {
            click(R.id.btnShowRecovery)
            confirm()
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString().substringAfter("\n\n")
        }
        assertEquals(shown[0], shown[1])
        assertEquals(32, Hex.decode(shown[0].replace("-", "")).size)
    }

    @Test
    fun pastedOffersAreAnsweredOnTheRelayCancelledOrRefused() {
        paste(offer("dev-1", "laptop"))
        assertEquals("Device: laptop (dev-1)", text(R.id.tvPendingDevice))
        assertEquals(app.crypto.accountId, JSONObject(relayGet("/v1/pairing/a1b2/response"))["account_id"])
        paste(offer("dev-2", "desktop"), shown = false)
        waitFor { text(R.id.tvPendingDevice) == "Device: desktop (dev-2)" }
        click(R.id.btnCancelSas)
        assertFalse(sasShown())
        assertEquals("Pairing cancelled.", text(R.id.tvStatus))

        paste("{not json", shown = false)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid QR offer: "))
        relay.stop()
        paste(offer("dev-3", "tablet"), shown = false)
        waitFor { text(R.id.tvStatus) == "Failed to reach relay ${relay.url()}." }
        assertFalse(sasShown())
    }

    @Test
    fun scannedOfferLeadsToTheSasCard() {
        click(R.id.btnScanQr)
        val scan = shadowOf(app).nextStartedActivityForResult.intent
        assertTrue(scan.component!!.className.endsWith(".CaptureActivity"))
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, offer("d", "laptop")))
        waitFor { sasShown() }
    }

    @Test
    fun approvedDevicesAreSignedIntoAChainLinkedWhateverTheKeyOrder() {
        noBiometric()
        for (name in listOf("laptop", "desktop")) {
            paste(offer("id-$name", name))
            click(R.id.btnApproveSas)
            confirm()
            waitFor { text(R.id.tvStatus) == "✓ Enrolled $name into Sigchain!" }
        }
        waitFor { text(R.id.tvDevicesList) == "• laptop  [id-laptop]\n• desktop  [id-desktop]" }
        val chain = JSONArray(relayGet("/v1/sigchain/${app.crypto.accountId}"))
        val first = chain.getJSONObject(0)
        assertTrue(first.isNull("prev_hash"))
        assertEquals(CrewRootCrypto.computeEntryHashHex(first), chain.getJSONObject(1)["prev_hash"])
        val reordered = JSONObject().apply { first.keys().asSequence().toList().reversed().forEach { put(it, first[it]) } }
        assertEquals(CrewRootCrypto.computeEntryHashHex(first), CrewRootCrypto.computeEntryHashHex(reordered))
        for (i in 0..1) {
            val entry = chain.getJSONObject(i)
            assertEquals(i + 1, entry["seq"])
            val signed = CrewRootCrypto.canonicalJson(JSONObject(entry.toString()).apply { remove("sig") }).toByteArray()
            assertTrue(Ed25519.verify(Hex.decode(entry.getString("sig")), 0, Hex.decode(app.crypto.rootPubHex), 0, signed, 0, signed.size))
        }
    }

    @Test
    fun refreshReplaysTheChainAndReportsAnOfflineRelay() {
        val postAndRefresh = { entry: String ->
            app.http.newCall(Request.Builder().url("${relay.url()}/v1/sigchain/${app.crypto.accountId}")
                .post(entry.toRequestBody()).build()).execute().close()
            click(R.id.btnRefreshDevices)
        }
        postAndRefresh("""{"op":{"type":"add_device","device":{"device_id":"d","device_name":"laptop"}}}""")
        waitFor { text(R.id.tvDevicesList) == "• laptop  [d]" }
        postAndRefresh("""{"op":{"type":"revoke_device","device_id":"d"}}""")
        waitFor { text(R.id.tvDevicesList).startsWith("No paired devices yet.") }
        relay.stop()
        click(R.id.btnRefreshDevices)
        waitFor { text(R.id.tvDevicesList) == "Relay offline or unreachable (${relay.url()})" }
    }
}
