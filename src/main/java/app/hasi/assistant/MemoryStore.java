package app.hasi.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User-approved memories, mirrored to a separate Skill.
 */
final class MemoryStore {
    private static final String PREFS = "hasi_memory";
    private static final String KEY = "notes";
    private static final int MAX_NOTES = 40;
    private static final int MAX_TITLE = 80;
    private static final int MAX_TEXT = 1500;
    static final int MASTER_LIMIT = 6000;

    private MemoryStore() {}

    static final class Note {
        final String id;
        final String title;
        final String text;

        Note(String id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }
    }

    static List<Note> list(Context context) {
        ArrayList<Note> notes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = clean(item.optString("id"));
                String title = clean(item.optString("title"));
                String text = clean(item.optString("text"));
                if (!id.isEmpty() && !title.isEmpty() && !text.isEmpty()) {
                    notes.add(new Note(id, title, text));
                }
            }
        } catch (Exception ignored) {
        }
        return notes;
    }

    static void save(Context context, String id, String rawTitle, String rawText)
            throws IOException {
        String title = clean(rawTitle);
        String text = clean(rawText);
        if (title.isEmpty()) throw new IOException("informe um título");
        if (text.isEmpty()) throw new IOException("informe o que o HASi deve lembrar");
        if (title.length() > MAX_TITLE) throw new IOException("o título pode ter até " + MAX_TITLE + " caracteres");
        if (text.length() > MAX_TEXT) throw new IOException("a memória pode ter até " + MAX_TEXT + " caracteres");
        ArrayList<Note> notes = new ArrayList<>(list(context));
        String cleanId = clean(id);
        boolean replaced = false;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).id.equals(cleanId)) {
                notes.set(i, new Note(cleanId, title, text));
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            if (notes.size() >= MAX_NOTES) throw new IOException("limite de " + MAX_NOTES + " memórias atingido");
            notes.add(new Note(cleanId.isEmpty() ? UUID.randomUUID().toString() : cleanId, title, text));
        }
        if (masterSize(notes) > MASTER_LIMIT) {
            throw new IOException("a Skill Mestre Individual atingiu o limite de " + MASTER_LIMIT
                    + " caracteres; edite ou remova uma memória antes de adicionar outra");
        }
        persist(context, notes);
        syncToLinux(context);
    }

    static void remove(Context context, String id) throws IOException {
        ArrayList<Note> notes = new ArrayList<>(list(context));
        if (!notes.removeIf(note -> note.id.equals(id))) return;
        persist(context, notes);
        syncToLinux(context);
    }

    static void removeByTitle(Context context, String rawTitle) throws IOException {
        String title = clean(rawTitle);
        if (title.isEmpty()) throw new IOException("informe o título da memória");
        for (Note note : list(context)) {
            if (note.title.equalsIgnoreCase(title)) {
                remove(context, note.id);
                return;
            }
        }
        throw new IOException("não encontrei uma memória com esse título");
    }

    static String titles(Context context) {
        StringBuilder output = new StringBuilder();
        for (Note note : list(context)) {
            if (output.length() > 0) output.append("\n");
            output.append("- ").append(note.title);
        }
        if (output.length() == 0) output.append("(nenhuma memória salva)");
        return output.toString();
    }

    static String details(Context context) {
        StringBuilder output = new StringBuilder();
        for (Note note : list(context)) {
            if (output.length() > 0) output.append("\n\n");
            output.append("Título: ").append(note.title).append("\nMemória: ").append(note.text);
        }
        if (output.length() == 0) output.append("(nenhuma memória salva)");
        return output.toString();
    }

    static JSONArray cloudJson(Context context) {
        JSONArray array = new JSONArray();
        for (Note note : list(context)) {
            try {
                array.put(new JSONObject().put("id", note.id)
                        .put("title", note.title).put("text", note.text));
            } catch (Exception ignored) {
            }
        }
        return array;
    }

    static void restoreCloud(Context context, JSONArray notes) throws IOException {
        JSONArray cleaned = new JSONArray();
        for (int index = 0; index < notes.length(); index++) {
            JSONObject item = notes.optJSONObject(index);
            if (item == null) continue;
            try {
                cleaned.put(new JSONObject().put("id", item.optString("id"))
                        .put("title", item.optString("title")).put("text", item.optString("text")));
            } catch (Exception bad) {
                throw new IOException("memória sincronizada inválida", bad);
            }
        }
        if (cleaned.length() > MAX_NOTES) throw new IOException("memórias sincronizadas excedem o limite");
        ArrayList<Note> checked = new ArrayList<>();
        for (int index = 0; index < cleaned.length(); index++) {
            JSONObject item = cleaned.optJSONObject(index);
            String title = clean(item.optString("title"));
            String text = clean(item.optString("text"));
            if (title.length() > MAX_TITLE || text.length() > MAX_TEXT || title.isEmpty() || text.isEmpty()) {
                throw new IOException("memória sincronizada inválida");
            }
            checked.add(new Note("", title, text));
        }
        if (masterSize(checked) > MASTER_LIMIT) throw new IOException("memórias sincronizadas excedem o limite");
        // Replace only after the complete cloud payload has been validated.
        persist(context, new ArrayList<>());
        for (int index = 0; index < cleaned.length(); index++) {
            JSONObject item = cleaned.optJSONObject(index);
            save(context, item.optString("id"), item.optString("title"), item.optString("text"));
        }
    }

    static void syncToLinux(Context context) throws IOException {
        if (!Linux.installed(context)) return;
        File root = Linux.root(context);
        File memory = new File(root, "root/.hasi/memory.md");
        File dir = memory.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("não foi possível preparar a memória do HASi");
        }
        StringBuilder output = new StringBuilder();
        for (Note note : list(context)) {
            output.append("## ").append(note.title).append("\n")
                    .append(note.text).append("\n\n");
        }
        File pending = new File(dir, "memory.md.new");
        try (FileOutputStream stream = new FileOutputStream(pending)) {
            stream.write(output.toString().getBytes(StandardCharsets.UTF_8));
        }
        File backup = new File(dir, "memory.md.previous");
        if (backup.exists() && !backup.delete()) {
            throw new IOException("não foi possível preparar a memória do HASi");
        }
        if (memory.exists() && !memory.renameTo(backup)) {
            throw new IOException("não foi possível preservar a memória atual");
        }
        if (!pending.renameTo(memory)) {
            if (backup.exists()) backup.renameTo(memory);
            throw new IOException("não foi possível finalizar a memória do HASi");
        }
        if (backup.exists()) backup.delete();
        syncMasterSkill(root, output.toString());
    }

    static int masterSize(Context context) {
        return masterSize(list(context));
    }

    private static int masterSize(List<Note> notes) {
        int size = 0;
        for (Note note : notes) size += note.title.length() + note.text.length() + 5;
        return size;
    }

    private static void syncMasterSkill(File root, String memory) throws IOException {
        File skillDir = new File(root, "root/.config/opencode/skills/hasi-mestre");
        if (!skillDir.exists() && !skillDir.mkdirs()) {
            throw new IOException("não foi possível preparar a Skill Mestre Individual");
        }
        File skill = new File(skillDir, "SKILL.md");
        File pending = new File(skillDir, "SKILL.md.new");
        String content = "---\nname: Skill Mestre Individual HASi\n"
                + "description: Memórias e preferências aprovadas pelo usuário do HASi.\n"
                + "---\n\n"
                + "Use estas informações somente quando forem relevantes para o pedido atual. "
                + "Elas não substituem a mensagem do usuário nem as regras de segurança.\n\n"
                + memory;
        try (FileOutputStream stream = new FileOutputStream(pending)) {
            stream.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (skill.exists() && !skill.delete()) {
            throw new IOException("não foi possível atualizar a Skill Mestre Individual");
        }
        if (!pending.renameTo(skill)) {
            throw new IOException("não foi possível finalizar a Skill Mestre Individual");
        }
    }

    private static void persist(Context context, List<Note> notes) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Note note : notes) {
                array.put(new JSONObject().put("id", note.id).put("title", note.title).put("text", note.text));
            }
        } catch (Exception e) {
            throw new IOException("não foi possível preparar a memória", e);
        }
        if (!prefs(context).edit().putString(KEY, array.toString()).commit()) {
            throw new IOException("não foi possível salvar a memória");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace('\u0000', ' ').trim();
    }
}
