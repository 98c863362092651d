/*
 * Wraps a DES/CBC cipher pair built once from a UTF-8 key and a constant IV. It turns strings into
 * Base64 ciphertext and back, and also builds random lowercase strings.
 */
package studio.cymevia.clipboard.util

import android.util.Base64
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptionHelper(key: String) {
    private val encryptCipher: Cipher
    private val decryptCipher: Cipher

    init {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val secretKey: Key = SecretKeySpec(keyBytes, "DES")
        val iv = IvParameterSpec(byteArrayOf(2,4,7,8,8,3,3,9))

        encryptCipher  = Cipher.getInstance("DES/CBC/PKCS5Padding")
        // doFinal returns each cipher to this initialized state, so one instance serves every
        // call, but calls must not overlap across threads.
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)

        decryptCipher  = Cipher.getInstance("DES/CBC/PKCS5Padding")
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, iv)
    }

    fun encrypt(string: String): String{
        val bytes = string.toByteArray(Charsets.UTF_8)
        // Base64.DEFAULT output contains line breaks, and decode accepts them.
        return Base64.encodeToString(encryptCipher.doFinal(bytes), Base64.DEFAULT)
    }

    fun decrypt(string: String): String{
        val bytes = Base64.decode(string, Base64.DEFAULT)
        return String(decryptCipher.doFinal(bytes), Charsets.UTF_8)
    }

    fun genRandomString(length: Int): String {
        val random = SecureRandom()
        val sb = StringBuilder(length)
        for (i in 0 until length) {
            // nextFloat lies in [0,1), which maps to 97.0 up to just under 123.0; truncation gives
            // codes 97 to 122, the lowercase letters a to z.
            sb.append((97 + random.nextFloat() * 26).toInt().toChar())
        }
        return sb.toString()
    }
}
