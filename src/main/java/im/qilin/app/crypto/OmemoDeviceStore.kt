package im.qilin.app.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Per-account OMEMO device store: the device id and keypair are kept in
 * encrypted shared preferences, falling back to plain shared preferences
 * when the encrypted store cannot be opened.
 *
 * Key priority (see [loadOrCreate]):
 *  1. a stored key, passed through [adopt];
 *  2. a freshly generated key under a new random id.
 */
class OmemoDeviceStore(context: Context) {

    private val app = context.applicationContext
    /**
     * Any exception while opening the encrypted file selects the plain file instead. The two files
     * are separate, so a device saved in one is not seen while the other is open.
     */
    private val prefs: SharedPreferences = runCatching { encryptedPrefs() }
        .getOrElse { plainPrefs() }

    /** The stored device for [accountJid], or null if none is saved or a field is blank. */
    fun load(accountJid: String): QilinOmemo.Device? {
        val bare = accountJid.bare()
        val id = prefs.getString(key(bare, "id"), null) ?: return null
        val pub = prefs.getString(key(bare, "pub"), null) ?: return null
        val priv = prefs.getString(key(bare, "priv"), null) ?: return null
        // A blank field counts as no device, so loadOrCreate overwrites all three fields with a
        // new key.
        if (id.isBlank() || pub.isBlank() || priv.isBlank()) return null
        return QilinOmemo.Device(id, pub, priv)
    }

    /** Persist [device] for [accountJid] (synchronous commit). */
    fun save(accountJid: String, device: QilinOmemo.Device) {
        val bare = accountJid.bare()
        prefs.edit()
            .putString(key(bare, "id"), device.deviceId)
            .putString(key(bare, "pub"), device.publicKey)
            .putString(key(bare, "priv"), device.privateKey)
            .commit()
    }

    /**
     * The device this install uses for [accountJid]: the stored one
     * if any (passed through [adopt] first), else a freshly generated
     * key under a new id.
     */
    fun loadOrCreate(accountJid: String): QilinOmemo.Device {
        // A stored device is re-saved through adopt on every call.
        load(accountJid)?.let { return adopt(accountJid, it) }
        val fresh = QilinOmemo.generateDevice(newDeviceId())
        save(accountJid, fresh)
        return fresh
    }

    /**
     * Persist and return [device] for [accountJid]. A device whose id
     * starts with `android-` is given a fresh id first.
     */
    fun adopt(accountJid: String, device: QilinOmemo.Device): QilinOmemo.Device {
        // The new id is saved, so later loads return it without this prefix and keep it.
        val usable = if (device.deviceId.startsWith("android-")) device.copy(deviceId = newDeviceId())
        else device
        save(accountJid, usable)
        return usable
    }

    /** Forget the device for [accountJid]. */
    fun clear(accountJid: String) {
        val bare = accountJid.bare()
        // apply writes to disk asynchronously, but the in-memory removal is visible to load at
        // once.
        prefs.edit()
            .remove(key(bare, "id"))
            .remove(key(bare, "pub"))
            .remove(key(bare, "priv"))
            .apply()
    }

    private fun encryptedPrefs(): SharedPreferences =
        EncryptedSharedPreferences.create(
            app,
            PREFS_ENCRYPTED,
            MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    private fun plainPrefs(): SharedPreferences =
        app.getSharedPreferences(PREFS_PLAIN, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_ENCRYPTED = "qilin_omemo_enc"
        private const val PREFS_PLAIN = "qilin_omemo"

        private fun String.bare(): String = trim().substringBefore("/").lowercase()

        private fun key(bare: String, field: String) = "$bare|$field"

        /** Short id: the first 8 hex characters of a random UUID. */
        private fun newDeviceId(): String = UUID.randomUUID().toString().replace("-", "").take(8)
    }
}
