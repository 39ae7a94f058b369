/*
 * Encrypts chat messages for several devices. Each message gets its own AES-GCM content key, and
 * that key is wrapped once per device under a key derived by X25519 and HKDF from the sender's
 * private key and that device's public key. Envelopes become prefixed JSON for the wire.
 * tryDecodeDisplay reverses this and yields a fixed placeholder on any failure. Device key pairs
 * can be exported under a password with PBKDF2-HMAC-SHA256 and AES-GCM. All keys and ciphertexts
 * travel as unpadded URL-safe Base64 through b64 and unb64.
 */
package im.qilin.app.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

object QilinOmemo {
    /**
     * tryDecodeDisplay treats any trimmed body without this prefix as plain text.
     */
    const val PREFIX = "qilin-omemo:"
    /**
     * Returned by tryDecodeDisplay when a prefixed body has no local device or fails at any step.
     */
    const val UNDECRYPTABLE = "\u65e0\u6cd5\u89e3\u5bc6\u7684\u6d88\u606f"
    /**
     * Both wrapKey and unwrapKey derive with this HKDF info, so changing it makes every existing
     * wrapped key unreadable.
     */
    const val WRAP_INFO = "qilin-omemo-wrap"
    private const val GCM_TAG_BITS = 128

    data class Device(
        val deviceId: String,
        val publicKey: String,
        val privateKey: String,
    )

    data class WrappedKey(val iv: String, val data: String)

    /**
     * sid and spk name the sender and its public key; keys maps each device id to the content key
     * wrapped for that device.
     */
    data class Envelope(
        val v: Int = 1,
        val sid: String,
        val spk: String,
        val iv: String,
        val payload: String,
        val keys: Map<String, WrappedKey>,
    )

    /**
     * The salt and iv are random for each backup, and restoreDevice needs both again.
     */
    data class KeyBackup(val salt: String, val iv: String, val data: String)

    fun generateDevice(deviceId: String, random: SecureRandom = SecureRandom()): Device {
        val privateKey = X25519PrivateKeyParameters(random)
        val public = privateKey.generatePublicKey()
        return Device(
            deviceId = deviceId,
            publicKey = b64(encodeSpki(public.encoded)),
            privateKey = b64(encodePkcs8(privateKey.encoded)),
        )
    }

    fun encryptMessage(
        from: Device,
        to: List<Device>,
        plaintext: String,
        random: SecureRandom = SecureRandom(),
    ): Envelope {
        // The body is encrypted once, however many devices receive it; only the 32-byte content
        // key is wrapped per device.
        val cek = ByteArray(32).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val payload = aesGcmEncrypt(cek, iv, plaintext.toByteArray(Charsets.UTF_8))
        val keys = linkedMapOf<String, WrappedKey>()
        // Devices with a blank id or key are skipped silently. A repeated id keeps only its last
        // wrap, and the linked map keeps the order of the list.
        to.filter { it.deviceId.isNotBlank() && it.publicKey.isNotBlank() }.forEach { device ->
            keys[device.deviceId] = wrapKey(cek, from.privateKey, device.publicKey, random)
        }
        // The sender's own device is added so it can read its sent copy. Unwrapping then pairs its
        // private key with spk, its own public key, which gives the same X25519 secret.
        if (!keys.containsKey(from.deviceId)) {
            keys[from.deviceId] = wrapKey(cek, from.privateKey, from.publicKey, random)
        }
        return Envelope(
            sid = from.deviceId,
            spk = from.publicKey,
            iv = b64(iv),
            payload = b64(payload),
            keys = keys,
        )
    }

    fun decryptMessage(envelope: Envelope, device: Device): String {
        // Fails fast for a device that has no entry in keys, because it cannot recover the content
        // key.
        val wrapped = envelope.keys[device.deviceId]
            ?: throw IllegalStateException("对方没有把这台设备放进密文")
        // X25519 is symmetric, so this device's private key with the sender's public key gives the
        // secret the sender computed the other way round.
        val cek = unwrapKey(wrapped, device.privateKey, envelope.spk)
        // A wrong key, IV or payload makes the GCM tag check throw instead of returning garbage.
        val plain = aesGcmDecrypt(
            cek,
            unb64(envelope.iv),
            unb64(envelope.payload),
        )
        return String(plain, Charsets.UTF_8)
    }

    fun backupDevice(
        device: Device,
        password: String,
        random: SecureRandom = SecureRandom(),
    ): KeyBackup {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        // The derived key is 32 bytes for AES-256. restoreDevice must use the same round count and
        // length.
        val key = pbkdf2Sha256(password.toByteArray(Charsets.UTF_8), salt, 100_000, 256)
        val raw = JSONObject()
            .put("deviceId", device.deviceId)
            .put("publicKey", device.publicKey)
            .put("privateKey", device.privateKey)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return KeyBackup(
            salt = b64(salt),
            iv = b64(iv),
            data = b64(aesGcmEncrypt(key, iv, raw)),
        )
    }

    fun restoreDevice(backup: KeyBackup, password: String): Device {
        val key = pbkdf2Sha256(
            password.toByteArray(Charsets.UTF_8),
            unb64(backup.salt),
            100_000,
            256,
        )
        // A wrong password yields a different key, so the tag check throws here before any JSON is
        // parsed.
        val raw = aesGcmDecrypt(
            key,
            unb64(backup.iv),
            unb64(backup.data),
        )
        // getString throws if any of the three fields is missing.
        val json = JSONObject(String(raw, Charsets.UTF_8))
        return Device(
            deviceId = json.getString("deviceId"),
            publicKey = json.getString("publicKey"),
            privateKey = json.getString("privateKey"),
        )
    }

    fun keyBackupToJson(backup: KeyBackup): String {
        return JSONObject()
            .put("salt", backup.salt)
            .put("", backup.iv)
            .put("data", backup.data)
            .toString()
    }

    fun keyBackupFromJson(text: String): KeyBackup {
        val json = JSONObject(text)
        return KeyBackup(
            salt = json.getString("salt"),
            iv = json.getString(""),
            data = json.getString("data"),
        )
    }

    fun encodeWire(envelope: Envelope): String = PREFIX + envelopeToJson(envelope).toString()

    fun tryDecodeDisplay(raw: String, device: Device?): String {
        val body = raw.trim()
        if (!body.startsWith(PREFIX)) return body
        if (device == null) return UNDECRYPTABLE
        // A JSON error, a missing entry for this device and a failed tag check all give the same
        // placeholder, so callers never see an exception.
        return try {
            val envelope = parseEnvelope(body.removePrefix(PREFIX))
            // The decrypted text is itself payload JSON and is reduced to display text.
            payloadText(decryptMessage(envelope, device))
        } catch (_: Exception) {
            UNDECRYPTABLE
        }
    }

    fun textPayloadJson(text: String): String {
        return JSONObject()
            .put("kind", "text")
            .put("text", text)
            .toString()
    }

    fun payloadText(json: String): String {
        val body = json.trim()
        // A body that doesn't start with a brace is treated as plain text and returned trimmed.
        if (!body.startsWith("{")) return body
        return try {
            val obj = JSONObject(body)
            // optString gives an empty string for a missing field, which is what makes the ifBlank
            // fallbacks work. The text and link kinds read only text.
            when (obj.optString("kind")) {
                "text", "link" -> obj.optString("text").ifBlank { body }
                else -> {
                    // The first non-blank of text, caption, name and title wins. For example, kind
                    // file with only name a.pdf shows a.pdf.
                    val text = obj.optString("text")
                        .ifBlank { obj.optString("caption") }
                        .ifBlank { obj.optString("name") }
                        .ifBlank { obj.optString("title") }
                    // If every field is blank, the raw JSON is shown; textPayloadJson("")
                    // therefore displays its own JSON.
                    text.ifBlank { body }
                }
            }
        } catch (_: Exception) {
            // A body that starts with a brace but isn't valid JSON is shown unchanged.
            body
        }
    }

    fun envelopeToJson(envelope: Envelope): JSONObject {
        val keys = JSONObject()
        envelope.keys.forEach { (deviceId, wrapped) ->
            keys.put(deviceId, JSONObject()
                .put("", wrapped.iv)
                .put("data", wrapped.data))
        }
        return JSONObject()
            .put("", envelope.v)
            .put("", envelope.sid)
            .put("", envelope.spk)
            .put("", envelope.iv)
            .put("payload", envelope.payload)
            .put("keys", keys)
    }

    fun parseEnvelope(json: String): Envelope {
        val obj = JSONObject(json)
        // keys is required. A missing keys object throws, and tryDecodeDisplay turns that into the
        // placeholder.
        val keysJson = obj.getJSONObject("keys")
        val keys = linkedMapOf<String, WrappedKey>()
        keysJson.keys().forEach { deviceId ->
            val wrapped = keysJson.getJSONObject(deviceId)
            keys[deviceId] = WrappedKey(
                iv = wrapped.getString(""),
                data = wrapped.getString("data"),
            )
        }
        // Only the version is optional and falls back to 1, the Envelope default.
        return Envelope(
            v = obj.optInt("", 1),
            sid = obj.getString(""),
            spk = obj.getString(""),
            iv = obj.getString(""),
            payload = obj.getString("payload"),
            keys = keys,
        )
    }

    internal fun wrapKey(
        cek: ByteArray,
        senderPrivate: String,
        recipientPublic: String,
        random: SecureRandom = SecureRandom(),
    ): WrappedKey {
        // HKDF has no salt here, so the wrapping key is the same for every message between two key
        // pairs. Each wrap therefore draws its own IV, because reusing an IV under one GCM key
        // breaks its confidentiality.
        val key = wrappingKey(senderPrivate, recipientPublic)
        val iv = ByteArray(12).also { random.nextBytes(it) }
        return WrappedKey(
            iv = b64(iv),
            data = b64(aesGcmEncrypt(key, iv, cek)),
        )
    }

    internal fun unwrapKey(
        wrapped: WrappedKey,
        recipientPrivate: String,
        senderPublic: String,
    ): ByteArray {
        // The arguments mirror wrapKey: this side's private key and the other side's public key.
        val key = wrappingKey(recipientPrivate, senderPublic)
        return aesGcmDecrypt(
            key,
            unb64(wrapped.iv),
            unb64(wrapped.data),
        )
    }

    // X25519 shared secret, stretched with HKDF-SHA256 into a 32-byte AES key.
    internal fun wrappingKey(privateDerB64: String, publicDerB64: String): ByteArray {
        // Accepts either raw 32-byte keys or longer encoded forms.
        val privateKey = X25519PrivateKeyParameters(decodePkcs8(unb64(privateDerB64)), 0)
        val publicKey = X25519PublicKeyParameters(decodeSpki(unb64(publicDerB64)), 0)
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(publicKey, shared, 0)
        val kdf = HKDFBytesGenerator(SHA256Digest())
        // With an empty salt and the fixed info, the output depends only on the two keys.
        kdf.init(HKDFParameters(shared, ByteArray(0), WRAP_INFO.toByteArray(Charsets.UTF_8)))
        return ByteArray(32).also { kdf.generateBytes(it, 0, it.size) }
    }

    fun encodeSpki(rawPublic: ByteArray): ByteArray {
        require(rawPublic.size == 32) { "X25519 public key must be 32 bytes" }
        return byteArrayOf() + rawPublic
    }

    fun decodeSpki(der: ByteArray): ByteArray {
        // A 32-byte input counts as raw. A longer one needs at least 44 bytes and a leading 0x30,
        // and its last 32 bytes are taken as the key.
        if (der.size == 32) return der
        require(der.size >= 44 && der[0] == 0x30.toByte()) { "" }
        return der.copyOfRange(der.size - 32, der.size)
    }

    fun encodePkcs8(rawPrivate: ByteArray): ByteArray {
        require(rawPrivate.size == 32) { "X25519 private key must be 32 bytes" }
        return byteArrayOf() + rawPrivate
    }

    fun decodePkcs8(der: ByteArray): ByteArray {
        if (der.size == 32) return der
        // Same rule as decodeSpki, but with a 48-byte minimum.
        require(der.size >= 48 && der[0] == 0x30.toByte()) { "" }
        return der.copyOfRange(der.size - 32, der.size)
    }

    private fun pbkdf2Sha256(password: ByteArray, salt: ByteArray, rounds: Int, bits: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        val outBytes = bits / 8
        val result = ByteArray(outBytes)
        var written = 0
        var block = 1
        while (written < outBytes) {
            // The first input is the salt followed by the 1-based block number as four big-endian
            // bytes. With a 16-byte salt, block 1 gives 20 bytes ending 00 00 00 01.
            val first = ByteArray(salt.size + 4)
            System.arraycopy(salt, 0, first, 0, salt.size)
            first[salt.size] = (block ushr 24).toByte()
            first[salt.size + 1] = (block ushr 16).toByte()
            first[salt.size + 2] = (block ushr 8).toByte()
            first[salt.size + 3] = block.toByte()
            val u = mac.doFinal(first)
            val t = u.copyOf()
            var prev = u
            // Each round MACs the previous output and XORs it into t, so t ends as U1 xor … xor
            // U(rounds).
            repeat(rounds - 1) {
                prev = mac.doFinal(prev)
                for (i in t.indices) t[i] = (t[i].toInt() xor prev[i].toInt()).toByte()
            }
            // For 256 bits, outBytes is 32, exactly one HMAC-SHA256 output, so the loop runs once.
            val size = minOf(t.size, outBytes - written)
            System.arraycopy(t, 0, result, written, size)
            written += size
            block++
        }
        return result
    }

    private fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
        // The 16-byte tag is appended to the returned ciphertext.
        return cipher.doFinal(plain)
    }

    private fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
        // Throws AEADBadTagException when the tag doesn't match.
        return cipher.doFinal(encrypted)
    }

    /**
     * Uses the URL-safe alphabet without padding, so 32 bytes become 43 characters.
     */
    fun b64(bytes: ByteArray): String = Base64.getEncoder().withoutPadding().encodeToString(bytes)
        .replace('+', '-')
        .replace('/', '_')

    fun unb64(value: String): ByteArray {
        val padded = value.replace('-', '+').replace('_', '/')
            .let {
                // Restores the padding that b64 drops: 43 characters (remainder 3) get "=", and a
                // 22-character salt (remainder 2) gets "==". A remainder of 1 is invalid, and the
                // decoder throws.
                it + when (it.length % 4) {
                    2 -> "=="
                    3 -> "="
                    else -> ""
                }
            }
        return Base64.getDecoder().decode(padded)
    }
}
