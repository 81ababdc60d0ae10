package co.priletor.crew

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.encoders.Hex
import org.json.JSONObject

/** IK_root, the account's root identity key (Ed25519), has the root seed as its private key. */
class CrewRootCrypto(private val seed: ByteArray) {
    private val rootPub = ByteArray(32).also { Ed25519.generatePublicKey(seed, 0, it, 0) }
    val rootPubHex: String = Hex.toHexString(rootPub)
    val accountId: String = Hex.toHexString(sha256(rootPub), 0, 16)

    /** Ephemeral X25519; the code is SHA-256(shared nonce hostEph ourEph rootPub), 4 bytes mod 10^6. */
    fun respondToOffer(offer: PairingOffer): PairingHandshakeResult {
        val eph = ByteArray(32).also(SecureRandom()::nextBytes)
        val ephPub = ByteArray(32).also { X25519.scalarMultBase(eph, 0, it, 0) }
        val shared = ByteArray(32).also { X25519.scalarMult(eph, 0, offer.hostEphPub, 0, it, 0) }
        val digest = sha256(shared + Hex.decode(offer.nonceHex) + offer.hostEphPub + ephPub + rootPub)
        val code = (ByteBuffer.wrap(digest).int.toLong() and 0xffffffffL) % 1_000_000
        val response = JSONObject().put("phone_eph_pub_hex", Hex.toHexString(ephPub))
            .put("account_id", accountId).put("root_pub_hex", rootPubHex)
        return PairingHandshakeResult(offer, "%06d".format(code), response.toString())
    }

    /** Signed by IK_root over the entry's canonical JSON without "sig". */
    fun buildSignedAddDeviceEntryJson(seq: Long, prevHash: String?, timestampSecs: Long, device: PairingOffer.Device): String {
        val entry = JSONObject().put("account_id", accountId).put("seq", seq).put("prev_hash", prevHash ?: JSONObject.NULL)
            .put("timestamp", timestampSecs).put("op", JSONObject().put("type", "add_device").put("device", device.json))
        val content = canonicalJson(entry).toByteArray()
        val sig = ByteArray(64).also { Ed25519.sign(seed, 0, content, 0, content.size, it, 0) }
        return entry.put("sig", Hex.toHexString(sig)).toString()
    }

    companion object {
        fun computeEntryHashHex(entry: JSONObject): String = Hex.toHexString(sha256(canonicalJson(entry).toByteArray()))

        fun formatRecoveryKey(raw: ByteArray) = Hex.toHexString(raw).uppercase().chunked(4).joinToString("-")

        fun canonicalJson(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted()
                .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.get(it)) }
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }

        private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)
    }
}
