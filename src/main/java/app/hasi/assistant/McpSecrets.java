/*
 * Keeps MCP API keys as a JSON object of name to encrypted value, stored as one string in
 * SharedPreferences, and can write a decrypted copy of all keys into the Linux rootfs. Each value
 * is AES-GCM encrypted with a key held in the Android Keystore. put and remove read the whole map,
 * change one entry and write it all back. Neither touches the rootfs file, so callers must call
 * syncToLinux afterwards for the mirror to match.
 */
package app.hasi.assistant;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Stores MCP API keys encrypted in Android SharedPreferences and mirrors the
 * decrypted values into the Linux rootfs.
 */
final class McpSecrets {
    private static final String PREFS = "hasi_mcp_secrets";
    private static final String KEY = "values";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "hasi_mcp_keys";

    private McpSecrets() {}

    static void put(Context context, String name, String secret) throws Exception {
        JSONObject values = read(context);
        // A null or whitespace-only secret deletes the entry instead of storing it, so saving with
        // an empty key clears any earlier key; stored secrets are trimmed.
        if (secret == null || secret.trim().isEmpty()) values.remove(name);
        else values.put(name, encrypt(secret.trim()));
        // Because read returns an empty object when the stored string is not valid JSON, a put
        // over corrupt data keeps only this one entry.
        write(context, values);
    }

    static void remove(Context context, String name) throws Exception {
        JSONObject values = read(context);
        values.remove(name);
        write(context, values);
    }

    static void syncToLinux(Context context) throws Exception {
        // Returns without error and without writing anything when Linux.installed reports false.
        if (!Linux.installed(context)) return;
        JSONObject values = new JSONObject();
        JSONObject encrypted = read(context);
        Iterator<String> keys = encrypted.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // decrypt turns every failure into "", so entries it cannot decrypt are left out of
            // the mirror instead of failing the whole sync.
            String value = decrypt(encrypted.optString(name, ""));
            if (!value.isEmpty()) values.put(name, value);
        }
        File directory = new File(Linux.root(context), "root/.hasi");
        if (!directory.exists() && !directory.mkdirs())
            throw new Exception("não foi possível preparar as chaves MCP");
        // The JSON goes to a side file first, so a failed write throws before the existing mirror
        // is deleted.
        File next = new File(directory, "mcps-secrets.json.new");
        try (FileOutputStream stream = new FileOutputStream(next)) {
            stream.write(values.toString().getBytes(StandardCharsets.UTF_8));
        }
        File destination = new File(directory, "mcps-secrets.json");
        if (destination.exists() && !destination.delete())
            throw new Exception("não foi possível atualizar as chaves MCP");
        if (!next.renameTo(destination))
            throw new Exception("não foi possível finalizar as chaves MCP");
    }

    private static JSONObject read(Context context) {
        try {
            // A missing value falls back to "{}", an empty map.
            return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void write(Context context, JSONObject values) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, values.toString()).apply();
    }

    private static SecretKey secretKey() throws Exception {
        KeyStore store = KeyStore.getInstance(KEYSTORE);
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256)
                    .setRandomizedEncryptionRequired(false).build());
            generator.generateKey();
        }
        // A key is generated only when the alias is missing, so every later call reuses the stored
        // entry. Errors here reach put as exceptions but become "" inside decrypt.
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }

    /** Returns Base64 of the 12-byte IV followed by the GCM ciphertext. */
    private static String encrypt(String value) throws Exception {
        // A fresh random 12-byte IV is used for every encryption, because GCM must not reuse an IV
        // with the same key. With the 128-bit tag that doFinal appends, a 10-byte secret becomes
        // 12 + 10 + 16 = 38 bytes, or 52 Base64 characters.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    private static String decrypt(String encoded) {
        try {
            byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
            // The layout matches encrypt: the first 12 bytes are the IV and the rest is ciphertext
            // plus tag. A payload shorter than 12 bytes makes the second copyOfRange throw, which
            // ends as "".
            byte[] iv = Arrays.copyOfRange(payload, 0, 12);
            byte[] encrypted = Arrays.copyOfRange(payload, 12, payload.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
}
