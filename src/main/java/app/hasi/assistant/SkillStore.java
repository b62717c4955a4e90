/*
 * Stores user-defined skills as one folder per id, each holding a SKILL.md file with a quoted name
 * and description front matter followed by the body text. Enabled and disabled skills live in two
 * sibling roots, and toggling a skill renames its folder from one root to the other. Ids reserved
 * for built-in skills are always refused by save, remove and setEnabled, and are filtered out of
 * list. The whole set can be exported as JSON and restored as an exact replacement, with every
 * backup item validated before any local folder is deleted.
 */
package app.hasi.assistant;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persiste as Skills do HASi em arquivos SKILL.md. */
final class SkillStore {
    /**
     * Immutable snapshot of one skill as read from disk; the shorter constructors default content
     * to empty and enabled to true.
     */
    static final class Skill {
        final String id, name, description, content;
        final boolean enabled;
        Skill(String id, String name, String description) { this(id, name, description, "", true); }
        Skill(String id, String name, String description, String content) { this(id, name, description, content, true); }
        Skill(String id, String name, String description, String content, boolean enabled) {
            this.id = id; this.name = name; this.description = description; this.content = content; this.enabled = enabled;
        }
    }

    /**
     * Allowed ids are one lowercase letter or digit followed by up to 48 lowercase letters, digits
     * or hyphens, so 1 to 49 characters: "my-skill-2" passes, while "-x" and "Ab" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,48}");
    /**
     * Limit in UTF-8 bytes for a skill body, also reused to bound how much read accepts.
     */
    private static final int MAX_CONTENT = 64 * 1024;

    private SkillStore() {}

    static File root(Context context) {
        return new File(Linux.root(context), "root/.config/opencode/skills");
    }

    private static File disabledRoot(Context context) {
        return new File(Linux.root(context), "root/.config/opencode/skills-disabled");
    }

    /**
     * Enabled skills come before disabled ones, then ids sort alphabetically; sorting on !enabled
     * works because false orders before true, so enabled "b" precedes enabled "c", which precedes
     * disabled "a".
     */
    static List<Skill> list(Context context) {
        List<Skill> skills = new ArrayList<>();
        Set<String> reservedIds = nativeIds(context);
        addFrom(skills, root(context), true, reservedIds);
        addFrom(skills, disabledRoot(context), false, reservedIds);
        skills.sort(Comparator.comparing((Skill skill) -> !skill.enabled).thenComparing(skill -> skill.id));
        return skills;
    }

    /**
     * The set always holds one fixed id even when the manifest is absent; any parse failure is
     * logged and returns whatever ids were collected before it, never throwing.
     */
    private static Set<String> nativeIds(Context context) {
        Set<String> ids = new HashSet<>();
        ids.add("hasi-mestre");
        File manifest = new File(Linux.root(context), "root/.hasi/native-skills/manifest.json");
        if (!manifest.isFile()) return ids;
        try {
            JSONArray skills = new JSONObject(read(manifest)).optJSONArray("skills");
            for (int i = 0; skills != null && i < skills.length(); i++) {
                // Entries that are not objects or lack an id give "" and are skipped, so blank ids
                // are never reserved.
                String id = skills.optJSONObject(i) == null ? "" : skills.optJSONObject(i).optString("id", "");
                if (!id.isEmpty()) ids.add(id);
            }
        } catch (Exception e) { Log.w("HASi", "native skill manifest unreadable", e); }
        return ids;
    }

    /** Reforça, sem acesso de rede, o contrato de segurança do Farmalink para o OpenCode. */
    static void ensureFarmalinkSafety(Context context) {
        File skill = new File(root(context), "farmalink-pedido-normal/SKILL.md");
        try {
            if (!skill.isFile()) return;
            String text = read(skill);
            if (text.contains("HASi Farmalink safety overlay")
                    && text.contains("https://ache.pharmalinkonline.com.br/")) return;
            write(skill, text.trim() + "\n\n## HASi Farmalink safety overlay\n"
                    + "- Use only the visible internal HASi browser at https://ache.pharmalinkonline.com.br/.\n"
                    + "- Never open Google, GitHub, Chrome, another app, another Pharmalink domain, or a hidden API.\n"
                    + "- Stop on CAPTCHA, login failure, block, ambiguity, or zero stock; report it for the user.\n"
                    + "- Do not claim that an order was sent without the visible success result and order number.\n"
                    + "- Stop before sending and ask exactly for the separate confirmation `confirmo`.\n");
        } catch (IOException e) { Log.w("HASi", "Farmalink skill safety overlay not written", e); }
    }

    /**
     * A missing or unreadable root makes listFiles return null, which contributes no skills.
     */
    private static void addFrom(List<Skill> skills, File root, boolean enabled, Set<String> reservedIds) {
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        for (File dir : dirs) {
            if (reservedIds.contains(dir.getName())) continue;
            File file = new File(dir, "SKILL.md");
            if (!file.isFile()) continue;
            try {
                // A file that cannot be read, including one over the size cap, still appears as a
                // placeholder entry with the folder id, so the user can see it and remove it.
                skills.add(parse(dir.getName(), read(file), enabled));
            } catch (IOException e) { skills.add(new Skill(dir.getName(), "Skill indisponível", "", "", enabled)); }
        }
    }

    /**
     * The file is rewritten from scratch with the name and description quoted onto single lines
     * and the body trimmed; save both creates and overwrites.
     */
    static void save(Context context, String id, String name, String description, String content) throws IOException {
        validate(id, name, description, content);
        if (nativeIds(context).contains(id)) throw new IOException("identificador reservado para uma skill nativa");
        // A skill that already exists in the disabled root is replaced there, so editing it
        // neither re-enables it nor creates a second copy.
        File parent = new File(disabledRoot(context), id).isDirectory() ? disabledRoot(context) : root(context);
        File file = new File(new File(parent, id), "SKILL.md");
        file.getParentFile().mkdirs();
        write(file, "---\nname: " + quote(name) + "\ndescription: " + quote(description)
                + "\n---\n\n" + content.trim() + "\n");
    }

    static void remove(Context context, String id) throws IOException {
        validateId(id);
        if (nativeIds(context).contains(id)) throw new IOException("identificador reservado para uma skill nativa");
        deleteIfPresent(new File(root(context), id));
        deleteIfPresent(new File(disabledRoot(context), id));
    }

    /**
     * The skill switches state by renaming its folder between the two roots; it fails if the
     * source folder is absent or if a folder with the same id already exists at the destination,
     * so nothing is ever overwritten.
     */
    static void setEnabled(Context context, String id, boolean enabled) throws IOException {
        validateId(id);
        if (nativeIds(context).contains(id)) throw new IOException("identificador reservado para uma skill nativa");
        File source = new File(enabled ? disabledRoot(context) : root(context), id);
        File target = new File(enabled ? root(context) : disabledRoot(context), id);
        if (!source.isDirectory()) throw new IOException("skill não encontrada");
        if (!target.getParentFile().exists() && !target.getParentFile().mkdirs())
            throw new IOException("não foi possível preparar a skill");
        if (target.exists()) throw new IOException("já existe uma skill com esse id");
        if (!source.renameTo(target)) throw new IOException("não foi possível alterar o estado da skill");
    }

    /**
     * Exports every listed skill, body and enabled flag included; an item whose JSON put throws is
     * skipped instead of aborting the export.
     */
    static JSONArray cloudJson(Context context) {
        JSONArray array = new JSONArray();
        for (Skill skill : list(context))
            try {
                array.put(new JSONObject().put("id", skill.id).put("name", skill.name)
                        .put("description", skill.description).put("content", skill.content)
                        .put("enabled", skill.enabled));
            } catch (Exception ignored) {}
        return array;
    }

    /** Restaura o backup como espelho exato das Skills pessoais locais. */
    static void restoreCloud(Context context, JSONArray array) throws IOException {
        Set<String> nativeIds = nativeIds(context);
        // Every item is validated before anything is removed, so an invalid backup leaves the
        // local skills as they are.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String id = item == null ? "" : item.optString("id", "");
            if (item != null && !nativeIds.contains(id)) validate(id, item.optString("name", id),
                    item.optString("description", ""), item.optString("content", ""));
        }
        // list already excludes reserved ids, so remove does not throw for them here.
        for (Skill skill : list(context)) remove(context, skill.id);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            if (nativeIds.contains(id)) continue; // ids reservados às skills nativas não são restaurados
            // Each item passed validate above, so save does not reject one halfway through.
            save(context, id, item.optString("name", id), item.optString("description", ""),
                    item.optString("content", ""));
            // save puts a new skill into the enabled root, so disabled items are moved afterwards.
            if (!item.optBoolean("enabled", true)) setEnabled(context, id, false);
        }
    }

    private static Skill parse(String id, String text, boolean enabled) {
        String name = value(text, "name"), description = value(text, "description");
        // Searching from index 4 skips the opening fence at index 0 and finds the closing one;
        // when there is no closing fence the whole text, front matter included, becomes the body.
        int end = text.indexOf("---", 4);
        if (end >= 0) text = text.substring(end + 3);
        text = text.trim();
        return new Skill(id, name.isEmpty() ? id : name, description, text, enabled);
    }

    /**
     * Returns the first line starting with "key:" and strips its surrounding quotes; unescaping \"
     * and then \\ undoes quote, so a stored "a\"b" reads back as a"b. Missing keys give "".
     */
    private static String value(String text, String key) {
        String prefix = key + ":";
        for (String line : text.split("\\n")) if (line.startsWith(prefix)) {
            String raw = line.substring(prefix.length()).trim();
            return raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
                    ? raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : raw;
        }
        return "";
    }

    private static String quote(String text) {
        // Newlines turn into spaces so the value stays on the single line that value reads back.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").trim() + "\"";
    }

    private static String read(File file) throws IOException {
        // Files are capped at the 64 KiB content limit plus 4 KiB for the front matter that save
        // writes before it, which also keeps the int cast in range.
        if (file.length() > MAX_CONTENT + 4096) throw new IOException("skill muito grande");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0, read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) offset += read;
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void validate(String id, String name, String description, String content) throws IOException {
        validateId(id);
        // Lengths are checked on the untrimmed strings: names up to 80 characters, descriptions up
        // to 240, bodies up to MAX_CONTENT bytes in UTF-8, and none of them blank.
        if (name == null || name.trim().isEmpty() || name.length() > 80) throw new IOException("nome inválido");
        if (description == null || description.trim().isEmpty() || description.length() > 240)
            throw new IOException("descrição inválida");
        if (content == null || content.trim().isEmpty() || content.getBytes(StandardCharsets.UTF_8).length > MAX_CONTENT)
            throw new IOException("conteúdo inválido ou muito grande");
    }

    private static void validateId(String id) throws IOException {
        if (id == null || !ID.matcher(id).matches()) throw new IOException("identificador inválido");
    }

    /**
     * Deletes children depth-first, because a folder can only be deleted once it is empty; a
     * failed delete of a path that no longer exists is not an error.
     */
    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (!file.delete() && file.exists()) throw new IOException("não foi possível remover a skill");
    }

    private static void deleteIfPresent(File file) throws IOException {
        if (file.exists()) delete(file);
    }
}
