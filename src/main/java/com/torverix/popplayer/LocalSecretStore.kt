/*
 * Encrypts string preferences with an AES-GCM key held in the Android keystore and stores them in
 * the "popplayer" shared preferences as a prefixed envelope. readOrMigrate decrypts values that
 * carry the prefix and re-encrypts plaintext values the first time they are read; write encrypts a
 * value before it is stored. Both go through encrypt and decrypt. These bind each value to the
 * package name and its preference key as associated data, so an envelope copied under another key
 * fails authentication.
 */
package com.torverix.popplayer

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Small app-local encryption helper. An AES key held in AndroidKeyStore
 * encrypts preference values into an authenticated AES-GCM envelope.
 * Plaintext values found on read are re-encrypted in place.
 */
object LocalSecretStore {
    /**
     * Returns null in three cases: the key is absent, the migration commit fails, or decryption
     * throws because of a bad format, a wrong IV length or a failed tag.
     */
    fun readOrMigrate(context: Context, preferenceKey: String): String? {
        val prefs = context.getSharedPreferences("popplayer", Context.MODE_PRIVATE)
        val stored = prefs.getString(preferenceKey, null) ?: return null
        return try {
            if (stored.startsWith(PREFIX)) {
                decrypt(context, preferenceKey, stored)
            } else {
                val envelope = encrypt(context, preferenceKey, stored)
                // The plaintext is returned only once the envelope is committed. On a failed
                // commit the caller gets null.
                if (prefs.edit().putString(preferenceKey, envelope).commit()) stored else null
            }
        } catch (e: Exception) {
            // A damaged envelope must not crash/leak secret material.
            null
        }
    }

    /**
     * Returns the result of commit(), or false when encryption throws.
     */
    fun write(context: Context, preferenceKey: String, value: String): Boolean {
        return try {
            context.getSharedPreferences("popplayer", Context.MODE_PRIVATE)
                .edit()
                .putString(preferenceKey, encrypt(context, preferenceKey, value))
                .commit()
        } catch (e: Exception) {
            false
        }
    }

    private fun encrypt(context: Context, preferenceKey: String, value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here because the key requires randomized encryption. The cipher picks a
        // fresh IV, which is read back from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        cipher.updateAAD(aad(context, preferenceKey))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The envelope is PREFIX, then the IV in URL-safe unpadded Base64, a dot, and the
        // ciphertext with its appended GCM tag in the same encoding.
        return PREFIX +
            Base64.encodeToString(cipher.iv, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE) + "." +
            Base64.encodeToString(encrypted, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private fun decrypt(context: Context, preferenceKey: String, stored: String): String {
        // limit = 2 splits at the first dot only. URL-safe Base64 never contains a dot, so a
        // well-formed envelope yields exactly two parts.
        val parts = stored.removePrefix(PREFIX).split('.', limit = 2)
        require(parts.size == 2) { "Malformed encrypted preference" }
        val iv = Base64.decode(parts[0], Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
        require(iv.size == 12) { "Invalid AES-GCM IV" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(TAG_BITS, iv)
        )
        cipher.updateAAD(aad(context, preferenceKey))
        // doFinal throws when the tag does not match, for example under another key, other
        // associated data or altered bytes.
        val plaintext = cipher.doFinal(Base64.decode(parts[1], Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE))
        return String(plaintext, Charsets.UTF_8)
    }

    private fun aad(context: Context, preferenceKey: String): ByteArray =
        "${context.packageName}:$preferenceKey".toByteArray(Charsets.UTF_8)

    /**
     * The keystore is loaded on every call. When no key exists under KEY_ALIAS, one is generated
     * and kept there for later calls.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Changing the alias creates a new key, and existing envelopes then decrypt to null.
     */
    private const val KEY_ALIAS = "lockallnotes-player-local-secrets-v1"
    /**
     * Changing the prefix makes old envelopes look like plaintext, and readOrMigrate would
     * re-encrypt them as they stand.
     */
    private const val PREFIX = "lockallnotes.enc.v1:"
    private const val TAG_BITS = 128
}
