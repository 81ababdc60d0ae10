package co.priletor.crew

import org.bouncycastle.util.encoders.Hex
import org.json.JSONObject

/** What `crew pair` on a desktop shows as a QR code (see README). */
class PairingOffer(val relayUrl: String, val nonceHex: String, val hostEphPub: ByteArray, val device: Device) {
    class Device(val json: JSONObject) {
        val deviceId: String = json.getString("device_id")
        val deviceName: String = json.getString("device_name")
    }

    companion object {
        fun fromJson(raw: String): PairingOffer {
            val o = JSONObject(raw)
            return PairingOffer(o.getString("relay_url").trimEnd('/'), o.getString("nonce_hex"),
                Hex.decode(o.getString("host_eph_pub_hex")), Device(o.getJSONObject("device")))
        }
    }
}

class PairingHandshakeResult(val offer: PairingOffer, val sasCode: String, val responseJson: String)
