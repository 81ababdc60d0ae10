/*
 * Pairs a new device with this account and shows the account's device list. A pairing offer comes
 * from a QR scan or pasted JSON. The activity posts a handshake reply to the offer's relay and
 * shows a short code to compare. After biometric or PIN confirmation, it appends a signed
 * add-device entry to the account's sigchain on that relay. pendingHandshake is the state shared
 * between these steps: it is set when an offer is answered and cleared on cancel or a successful
 * publish. Network work runs on Dispatchers.IO inside lifecycleScope, and results are written to
 * the views once the coroutine is back on the main thread.
 */
package co.priletor.crew

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    private lateinit var vault: HardwareKeyVault
    lateinit var crypto: CrewRootCrypto
    /**
     * One client serves all relay calls here. A relay that stalls past 10 s to connect or 15 s to
     * read makes the call throw, and the caller's runCatching turns that into a failure message.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private lateinit var tvAccountId: TextView
    private lateinit var tvRootPub: TextView
    private lateinit var tvStatus: TextView
    private lateinit var sasCard: LinearLayout
    private lateinit var tvSasCode: TextView
    private lateinit var tvPendingDevice: TextView
    private lateinit var tvDevicesList: TextView

    /**
     * This is non-null from the moment an offer is answered until it is cancelled or enrolled.
     * While it is null the approve button does nothing.
     */
    private var pendingHandshake: PairingHandshakeResult? = null
    /**
     * The preference is read once, on first use. A relay_url saved later in this activity's
     * lifetime is not picked up, and a missing key falls back to the literal.
     */
    private val defaultRelay by lazy { getSharedPreferences("crew", MODE_PRIVATE).getString("relay_url", null) ?: "https://relay.example" }

    // ZXing QR code scanner launcher
    private val qrLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            // contents is null when the scanner is closed without a result, so only a real scan
            // goes on to parsing.
            handleScannedPairingPayload(result.contents)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 1. Initialize key vault and root crypto
        vault = HardwareKeyVault(this)
        // crypto must exist before accountId is shown below and before any handler or
        // refreshDevices reads it.
        val seed = vault.getOrCreateRootSeed()
        crypto = CrewRootCrypto(seed)

        // 2. Bind UI
        tvAccountId = findViewById(R.id.tvAccountId)
        tvRootPub = findViewById(R.id.tvRootPub)
        tvStatus = findViewById(R.id.tvStatus)
        sasCard = findViewById(R.id.sasCard)
        tvSasCode = findViewById(R.id.tvSasCode)
        tvPendingDevice = findViewById(R.id.tvPendingDevice)
        tvDevicesList = findViewById(R.id.tvDevicesList)

        tvAccountId.text = "Account ID: ${crypto.accountId}"
        // Only the first 24 characters of the key's hex are shown, followed by an ellipsis.
        tvRootPub.text = "IK_root: ${crypto.rootPubHex.take(24)}…"

        // 3. Button actions
        findViewById<Button>(R.id.btnScanQr).setOnClickListener {
            val opts = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Scan QR code from `crew pair` on your Host or Laptop")
                setBeepEnabled(false)
                setOrientationLocked(false)
            }
            qrLauncher.launch(opts)
        }

        findViewById<Button>(R.id.btnPasteOffer).setOnClickListener {
            showPasteOfferDialog()
        }

        findViewById<Button>(R.id.btnApproveSas).setOnClickListener {
            val hs = pendingHandshake ?: return@setOnClickListener
            // Signing and publishing start only if requireBiometricThen calls back.
            requireBiometricThen("Approve & Sign ${hs.offer.device.deviceName}") {
                signAndPublishAddDevice(hs)
            }
        }

        findViewById<Button>(R.id.btnCancelSas).setOnClickListener {
            // Clearing the handshake stops approval, but nothing here deletes the reply already
            // posted to the relay.
            pendingHandshake = null
            sasCard.visibility = View.GONE
            tvStatus.text = "Pairing cancelled."
        }

        findViewById<Button>(R.id.btnShowRecovery).setOnClickListener {
            requireBiometricThen("Reveal 256-bit Recovery Key") {
                // The recovery bytes are read and formatted only inside the authenticated
                // callback.
                val raw = vault.getOrCreateRecoveryKeyBytes()
                val formatted = CrewRootCrypto.formatRecoveryKey(raw)
                AlertDialog.Builder(this)
                    .setTitle("256-bit Recovery Key")
                    .setMessage("Store offline safely. Never share with relay.example:\n\n$formatted")
                    .setPositiveButton("Done", null)
                    .show()
            }
        }

        findViewById<Button>(R.id.btnRefreshDevices).setOnClickListener {
            // This uses the configured relay, while the refresh after an enrollment uses the
            // offer's own relayUrl.
            refreshDevices(defaultRelay)
        }

        refreshDevices(defaultRelay)
    }

    private fun showPasteOfferDialog() {
        val editText = EditText(this).apply { hint = "Paste raw JSON from `crew pair`" }
        AlertDialog.Builder(this)
            .setTitle("Paste Pairing Offer JSON")
            .setView(editText)
            .setPositiveButton("Continue") { _, _ ->
                handleScannedPairingPayload(editText.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A parse or respondToOffer failure throws synchronously and ends up in the toast. A network
     * failure happens inside the launched coroutine, outside this try, and is handled by
     * runCatching as ok = false. pendingHandshake is set before the post, so it stays set even
     * when posting fails and the card stays hidden.
     */
    private fun handleScannedPairingPayload(rawJson: String) {
        try {
            val offer = PairingOffer.fromJson(rawJson)
            
            // Respond to the offer with an ephemeral handshake
            val hs = crypto.respondToOffer(offer)
            pendingHandshake = hs

            // Post the handshake response to the relay so the host can read it
            tvStatus.text = "Posting ephemeral handshake to ${offer.relayUrl}…"
            
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) {
                    runCatching {
                        val url = "${offer.relayUrl}/v1/pairing/${offer.nonceHex}/response"
                        val req = Request.Builder()
                            .url(url)
                            .post(hs.responseJson.toRequestBody("application/json".toMediaType()))
                            .build()
                        // use closes the response. Only a 2xx status counts as success.
                        http.newCall(req).execute().use { res ->
                            res.isSuccessful
                        }
                    }.getOrDefault(false)
                }
                if (ok) {
                    tvPendingDevice.text = "Device: ${offer.device.deviceName} (${offer.device.deviceId})"
                    tvSasCode.text = hs.sasCode
                    sasCard.visibility = View.VISIBLE
                    tvStatus.text = "Confirm ${hs.sasCode} matches your terminal, then approve."
                } else {
                    tvStatus.text = "Failed to reach relay ${offer.relayUrl}."
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Invalid QR offer: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the current sigchain, links a new entry to the hash of its last entry, signs it and
     * posts it back. Any exception, including a non-2xx reply, leaves the handshake pending so the
     * user can approve again.
     */
    private fun signAndPublishAddDevice(hs: PairingHandshakeResult) {
        tvStatus.text = "Signing Sigchain AddDevice with IK_root…"
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val chainUrl = "${hs.offer.relayUrl}/v1/sigchain/${crypto.accountId}"
                    
                    // 1. Get current Sigchain length and the hash of its last entry
                    val chainJson = fetchSigchainArray(chainUrl)
                    // The new sequence number is the entry count plus one. With 3 entries, seq is
                    // 4 and prevHash is taken from the entry at index 2.
                    val nextSeq = chainJson.length() + 1L
                    
                    // An empty chain gives seq 1 and no previous hash.
                    val prevHash = if (chainJson.length() == 0) {
                        null // First entry is height 1
                    } else {
                        val lastEntry = chainJson.getJSONObject(chainJson.length() - 1)
                        CrewRootCrypto.computeEntryHashHex(lastEntry)
                    }

                    // The timestamp is in whole seconds since the epoch.
                    val timestampSecs = System.currentTimeMillis() / 1000L
                    
                    // 2. Build and Sign ChainEntry
                    val entryBody = crypto.buildSignedAddDeviceEntryJson(nextSeq, prevHash, timestampSecs, hs.offer.device)

                    // 3. Deliver to Relay Sigchain Endpoint
                    val req = Request.Builder()
                        .url(chainUrl)
                        .post(entryBody.toRequestBody("application/json".toMediaType()))
                        .build()
                    // A non-2xx status throws, so result fails and the status shows a message such
                    // as "HTTP 409".
                    http.newCall(req).execute().use { res ->
                        if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
                    }
                    // Unit makes the block's value a Result<Unit>, which only carries success or
                    // failure.
                    Unit
                }
            }
            if (result.isSuccess) {
                pendingHandshake = null
                sasCard.visibility = View.GONE
                tvStatus.text = "✓ Enrolled ${hs.offer.device.deviceName} into Sigchain!"
                // The list is refreshed from the relay the entry was just posted to.
                refreshDevices(hs.offer.relayUrl)
            } else {
                tvStatus.text = "Error signing device: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    /**
     * Blocking call, so both callers run it on Dispatchers.IO. The status code is not checked. A
     * null body parses as an empty array, and a body that is not a JSON array throws JSONException
     * to the caller.
     */
    fun fetchSigchainArray(url: String): JSONArray {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { res ->
            val body = res.body?.string() ?: "[]"
            return JSONArray(body)
        }
    }

    /**
     * Rebuilds the current device set by replaying every sigchain entry in order. The resulting
     * text, or an error line, is put in the list view.
     */
    private fun refreshDevices(relayUrl: String) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val chainUrl = "$relayUrl/v1/sigchain/${crypto.accountId}"
                    val chain = fetchSigchainArray(chainUrl)
                    val devices = mutableMapOf<String, String>()
                    
                    // Order matters. For example, add A, add B, revoke A leaves only B, and a
                    // later add of A brings it back. A repeated add with the same id replaces the
                    // stored name.
                    for (i in 0 until chain.length()) {
                        val op = chain.getJSONObject(i).getJSONObject("op")
                        val type = op.getString("type")
                        if (type == "add_device") {
                            val dev = op.getJSONObject("device")
                            devices[dev.getString("device_id")] = dev.getString("device_name")
                        } else if (type == "revoke_device") {
                            devices.remove(op.getString("device_id"))
                        }
                    }
                    
                    // mutableMapOf keeps insertion order, so devices are listed in the order they
                    // were first added.
                    if (devices.isEmpty()) "No paired devices yet.\nRun `crew pair` on your desktop or laptop."
                    else devices.entries.joinToString("\n") { "• ${it.value}  [${it.key}]" }
                }.getOrElse { "Relay offline or unreachable ($relayUrl)" }
            }

            tvDevicesList.text = result
        }
    }

    /**
     * Runs onSuccess after the device confirms the user, or after a dialog tap when no
     * authenticator is available.
     */
    private fun requireBiometricThen(title: String, onSuccess: () -> Unit) {
        val bm = BiometricManager.from(this)
        // Android 9 and 10 take a PIN only beside a weak biometric
        val authenticators = (if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) BiometricManager.Authenticators.BIOMETRIC_WEAK
            else BiometricManager.Authenticators.BIOMETRIC_STRONG) or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // DEVICE_CREDENTIAL is part of the flags, so an enrolled PIN, pattern or password alone
        // can give BIOMETRIC_SUCCESS.
        val canAuth = bm.canAuthenticate(authenticators)
        // Any other result, such as none enrolled or no hardware, goes to a plain confirm dialog
        // whose Confirm button calls onSuccess.
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            // Fallback confirmation for devices without an enrolled biometric/PIN lock
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("No device biometric/PIN lock is enrolled. Confirm action?")
                .setPositiveButton("Confirm") { _, _ -> onSuccess() }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }

        // The main executor delivers the callbacks on the UI thread, so onSuccess may touch views
        // directly. On an error, only a toast is shown and onSuccess is not called.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Toast.makeText(this@MainActivity, errString, Toast.LENGTH_SHORT).show()
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Hardware IK_root signature required")
                .setAllowedAuthenticators(authenticators)
                .build()
        )
    }
}
