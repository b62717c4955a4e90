/*
 * Manages remote MCP server entries in root/.hasi/mcps.json under Linux.root, in the form
 * {"servers":{name:{type,url,disabled}}}. Every change reads the whole file, edits one entry and
 * rewrites the file through write's temporary-file swap. save and remove also update the encrypted
 * key through McpSecrets and then re-mirror the keys into the rootfs. list returns a sorted
 * snapshot and treats unreadable configuration as empty.
 */
package app.hasi.assistant;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Remote MCP server entries kept as JSON inside the Linux rootfs. */
final class McpStore {
    /**
     * Immutable snapshot built by list; changing it does not write back to the file.
     */
    static final class Mcp {
        final String name;
        final String url;
        final boolean disabled;
        Mcp(String name, String url, boolean disabled) {
            this.name = name;
            this.url = url;
            this.disabled = disabled;
        }
    }
    /**
     * A name must start with a lowercase letter or digit, followed by up to 48 lowercase letters,
     * digits or hyphens, so 1 to 49 characters. "github-2" passes; "-abc" and "My-Server" fail.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,48}");
    /**
     * The 32 KiB cap is checked before read allocates a buffer the size of the file.
     */
    private static final int MAX_FILE_BYTES = 32 * 1024;

    private McpStore() {}

    static File file(Context context) {
        return new File(Linux.root(context), "root/.hasi/mcps.json");
    }

    static List<Mcp> list(Context context) {
        List<Mcp> result = new ArrayList<>();
        try {
            // Any read error, such as an oversized or invalid file, ends in the empty catch. The
            // caller then gets an empty or partial list instead of an exception.
            JSONObject servers = read(context).optJSONObject("servers");
            if (servers == null) return result;
            Iterator<String> keys = servers.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject item = servers.optJSONObject(name);
                // Entries whose value is not an object are skipped; a missing url becomes "" and a
                // missing disabled flag becomes false.
                if (item != null) result.add(new Mcp(name, item.optString("url"), item.optBoolean("disabled")));
            }
        } catch (Exception ignored) {}
        // Sorting by name gives a stable order, since JSONObject does not guarantee key order.
        result.sort(Comparator.comparing(item -> item.name));
        return result;
    }

    static void save(Context context, String name, String url) throws IOException {
        // With an empty secret, McpSecrets.put removes any key already stored for this name.
        save(context, name, url, "");
    }

    static void save(Context context, String name, String url, String secret)
            throws IOException {
        // Validation runs before the file is read, so invalid input never changes the
        // configuration.
        validate(name, url);
        JSONObject root = read(context);
        JSONObject servers = root.optJSONObject("servers");
        if (servers == null) {
            servers = new JSONObject();
            try { root.put("servers", servers); }
            catch (Exception exception) { throw new IOException("não foi possível preparar a configuração", exception); }
        }
        try {
            // The whole entry is replaced, so saving an existing server drops its disabled flag
            // and enables it again.
            servers.put(name, new JSONObject()
                    .put("type", "remote")
                    .put("url", url.trim()));
            // The configuration is written before the secret is handled. If the secret step fails,
            // the server entry stays saved, and the outer catch wraps the inner IOException as
            // "não foi possível salvar o MCP".
            write(context, root);
            try {
                McpSecrets.put(context, name, secret);
                McpSecrets.syncToLinux(context);
            } catch (Exception exception) {
                throw new IOException("não foi possível proteger a chave do MCP", exception);
            }
        } catch (Exception exception) {
            throw new IOException("não foi possível salvar o MCP", exception);
        }
    }

    static void setEnabled(Context context, String name, boolean enabled) throws IOException {
        JSONObject root = read(context);
        JSONObject servers = root.optJSONObject("servers");
        JSONObject item = servers == null ? null : servers.optJSONObject(name);
        // An unknown name, or a file without "servers", is reported as an error instead of
        // creating an entry.
        if (item == null) throw new IOException("MCP não encontrado");
        try {
            // The file stores the inverse, disabled, which is why a missing flag reads as enabled
            // in list.
            item.put("disabled", !enabled);
            write(context, root);
        } catch (Exception exception) {
            throw new IOException("não foi possível atualizar o MCP", exception);
        }
    }

    static void remove(Context context, String name) throws IOException {
        JSONObject root = read(context);
        JSONObject servers = root.optJSONObject("servers");
        // When there is no "servers" object, this returns early and McpSecrets is not called.
        if (servers == null) return;
        try {
            servers.remove(name);
            write(context, root);
            try {
                McpSecrets.remove(context, name);
                McpSecrets.syncToLinux(context);
            } catch (Exception exception) {
                throw new IOException("não foi possível remover a chave do MCP", exception);
            }
        } catch (Exception exception) {
            throw new IOException("não foi possível remover o MCP", exception);
        }
    }

    private static JSONObject read(Context context) throws IOException {
        File file = file(context);
        // A missing file reads as an empty configuration, so the first save creates it.
        if (!file.isFile()) return new JSONObject();
        if (file.length() > MAX_FILE_BYTES)
            throw new IOException("configuração de MCP muito grande");
        try (FileInputStream input = new FileInputStream(file)) {
            // The buffer is sized from the file length, and the loop repeats because a single read
            // may return fewer bytes. If the file shrinks meanwhile, only the first offset bytes
            // are decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            return new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IOException("configuração de MCP inválida", exception);
        }
    }

    /** Writes via a temporary file, keeping the previous version until the swap succeeds. */
    private static void write(Context context, JSONObject root) throws IOException {
        File destination = file(context);
        File directory = destination.getParentFile();
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("não foi possível criar a pasta do MCP");
        File next = new File(directory, "mcps.json.new");
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Order of the swap: delete a stale backup, move the current file to the backup, then move
        // the new file into place. If the last rename fails, the backup is renamed back.
        File backup = new File(directory, "mcps.json.previous");
        if (backup.exists() && !backup.delete()) throw new IOException("não foi possível preparar a atualização do MCP");
        if (destination.exists() && !destination.renameTo(backup)) throw new IOException("não foi possível preservar o MCP atual");
        if (!next.renameTo(destination)) {
            if (backup.exists()) backup.renameTo(destination);
            throw new IOException("não foi possível finalizar o MCP");
        }
        // The backup is removed only after the new file is in place.
        if (backup.exists()) backup.delete();
    }

    private static void validate(String name, String url) throws IOException {
        if (name == null || !NAME.matcher(name).matches())
            throw new IOException("nome inválido: use letras minúsculas, números e hífen");
        // A null URL is parsed as "", which fails the checks below.
        Uri uri = Uri.parse(url == null ? "" : url.trim());
        if (!uri.isAbsolute() || uri.getHost() == null
                || (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())))
            throw new IOException("informe uma URL http ou https válida");
    }
}
