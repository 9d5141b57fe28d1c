/*
 * Turns a password into an AES key with PBKDF2, and wraps or unwraps each socket message with
 * AES/GCM. This happens only while the encryption switch is on and a key is stored; otherwise the
 * bytes pass through unchanged. Client and server both encrypt what they send and decrypt what
 * they receive, so both profiles need the same switch state and password.
 */
package digital.ventral.ips

import android.content.Context
import android.util.Base64
import androidx.preference.PreferenceManager
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/*
	Derives the AES key from the user's password and encrypts what crosses the socket.
	The salt is fixed so that the same password gives the same key in the other profile.
*/
object EncryptionUtils
{
	private const val KEY : String = "EncryptionUtils_Key"
	private val SALT : ByteArray = "digital.ventral.ips/InterProfileSharing".toByteArray()
	private const val IV_SIZE : Int = 12

	fun hasEncryptionKey(ctx : Context) : Boolean
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).contains(KEY)
	}

	// stores a key derived from the password; the password itself is not kept
	fun updateEncryptionKey(ctx : Context, password : String) : Boolean
	{
		return try
		{
			// 100,000 iterations and a length of 256 bits, so the stored key is 32 bytes and the
			// cipher is AES-256.
			val spec = PBEKeySpec(password.toCharArray(), SALT, 100_000, 256)
			val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
			PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit()
				.putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP))
				.apply()
			true
		}
		catch (e : Exception)
		{
			false
		}
	}

	// the stored key while the encryption setting is on, else null
	private fun activeKey(ctx : Context) : SecretKeySpec?
	{
		val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
		val key = prefs.getString(KEY, null)
		if (key == null || !prefs.getBoolean("encryption", false)) return null
		return SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES")
	}

	// one AES/GCM message, its random IV first; unchanged while encryption is off
	fun encrypt(ctx : Context, data : ByteArray) : ByteArray
	{
		val key = activeKey(ctx) ?: return data
		val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
		val cipher = Cipher.getInstance("AES/GCM/NoPadding")
		cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
		// The output is 12 IV bytes followed by the ciphertext and its 16-byte tag, so a 5-byte
		// message becomes 33 bytes.
		return iv + cipher.doFinal(data)
	}

	// throws when the message was not encrypted with the same key
	fun decrypt(ctx : Context, data : ByteArray) : ByteArray
	{
		val key = activeKey(ctx) ?: return data
		val cipher = Cipher.getInstance("AES/GCM/NoPadding")
		cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
		// The bytes after the 12-byte IV are taken as ciphertext plus tag. Input shorter than the
		// IV makes this throw as well.
		return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
	}
}
