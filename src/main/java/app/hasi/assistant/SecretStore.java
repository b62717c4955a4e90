/*
 * Keeps string credentials as a single JSON object, encrypted with AES-GCM under a key in the
 * Android keystore and stored Base64-encoded in private shared preferences. Both get and put
 * decrypt the whole object through read. put then edits it, and save re-encrypts it with a new IV
 * and rewrites the one entry. If the stored value cannot be decoded or decrypted, it reads as an
 * empty object, so the next successful put replaces every earlier entry.
 */
package app.hasi.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecretStore {
  private static final String CIPHERTEXT = "credentials";
  private static final int IV_BYTES = 12;
  private static final String KEY_ALIAS = "hasi_provider_credentials";
  private static final String PREFS = "hasi_provider_secrets";

  private SecretStore() {}

  static String get(Context context, String key) {
    JSONObject values = read(context);
    return values == null ? "" : values.optString(key, "");
  }

  /**
   * A null or blank value deletes the key, and any other value is stored trimmed. If encryption or
   * the keystore throws, the method returns false and the stored entry stays as it was.
   */
  static boolean put(Context context, String key, String value) {
    try {
      JSONObject values = read(context);
      if (values == null) values = new JSONObject();
      if (value == null || value.trim().isEmpty()) {
        values.remove(key);
      } else {
        values.put(key, value.trim());
      }
      save(context, values);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  // Stored value is the GCM IV followed by the ciphertext.
  private static JSONObject read(Context context) {
    String encoded = prefs(context).getString(CIPHERTEXT, null);
    if (encoded == null) return new JSONObject();
    try {
      byte[] value = Base64.getDecoder().decode(encoded);
      // Anything no longer than the IV has no ciphertext to decrypt, so it is treated as empty.
      if (value.length <= IV_BYTES) return new JSONObject();
      byte[] iv = new byte[IV_BYTES];
      byte[] data = new byte[value.length - IV_BYTES];
      System.arraycopy(value, 0, iv, 0, iv.length);
      System.arraycopy(value, iv.length, data, 0, data.length);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag is checked in doFinal. A different key or altered bytes make it throw, and
      // the catch below turns that into an empty object.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      return new JSONObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  private static void save(Context context, JSONObject values) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed in, so the cipher makes its own. read expects it to be IV_BYTES long.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(values.toString().getBytes(StandardCharsets.UTF_8));
    // For "{}" this gives 12 IV bytes, 2 bytes of ciphertext and a 16-byte tag, which is 30 bytes
    // before Base64.
    byte[] value = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, value, 0, iv.length);
    System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
    prefs(context)
        .edit()
        .putString(CIPHERTEXT, Base64.getEncoder().encodeToString(value))
        .apply();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * The key is created under the alias the first time it is used. Every later call loads that same
   * key, so save and read stay paired.
   */
  private static SecretKey key() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (keys.containsAlias(KEY_ALIAS)) {
      return ((KeyStore.SecretKeyEntry) keys.getEntry(KEY_ALIAS, null)).getSecretKey();
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }
}
