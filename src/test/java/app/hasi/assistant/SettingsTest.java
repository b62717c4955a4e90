package app.hasi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Ajustes → Skills, Memory and MCP connectors, and the preference rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static void confirmLatest() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void skillIsCreatedEditedPausedAndRemoved() {
        SkillsActivity skills = Robolectric.buildActivity(SkillsActivity.class).setup().get();
        View root = Screens.root(skills);
        Screens.tap(root, "Criar Skill Pessoal");
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<EditText> f = fields(sheet.getWindow().getDecorView(), new ArrayList<>());
        f.get(0).setText("pedido");
        f.get(2).setText("Faz pedidos");
        f.get(3).setText("Confirme antes de pagar.");
        Screens.tap(sheet.getWindow().getDecorView(), "Salvar habilidade");
        assertEquals("Preencha o identificador, o nome e as instruções.", ShadowToast.getTextOfLatestToast());

        f.get(1).setText("Pedidos");
        Screens.tap(sheet.getWindow().getDecorView(), "Salvar habilidade");
        confirmLatest();
        assertEquals("Pedidos", SkillStore.list(skills).get(0).name);
        assertNotNull(Screens.find(root, "Pedidos"));

        Screens.tap(root, "Pedidos");
        Screens.tap(root, "Editar");
        sheet = ShadowDialog.getLatestDialog();
        fields(sheet.getWindow().getDecorView(), new ArrayList<>()).get(1).setText("Pedidos da farmácia");
        Screens.tap(sheet.getWindow().getDecorView(), "Salvar habilidade");
        confirmLatest();
        assertEquals("Pedidos da farmácia", SkillStore.list(skills).get(0).name);

        Screens.tap(root, "Pedidos da farmácia");
        Screens.tap(root, "Desativar");
        confirmLatest();
        assertFalse(SkillStore.list(skills).get(0).enabled);

        Screens.tap(root, "Pedidos da farmácia");
        Screens.tap(root, "Remover");
        confirmLatest();
        assertTrue(SkillStore.list(skills).isEmpty());
        assertNotNull(Screens.find(root, "Nenhuma Skill Pessoal"));
    }

    @Test
    public void anOpenedSkillCardShowsItsRemoveButton() throws Exception {
        SkillStore.save(ctx, "pedido", "Pedidos", "Faz pedidos", "Confirme antes de pagar.");
        SkillsActivity skills = Robolectric.buildActivity(SkillsActivity.class).setup().get();
        Screens.tap(Screens.root(skills), "Pedidos");
        assertTrue(Screens.find(Screens.root(skills), "Remover").getWidth() > 0);
    }

    @Test
    public void aBackupWithASkillSaveRejectsKeepsTheLocalSkills() throws Exception {
        SkillStore.save(ctx, "pedido", "Pedidos", "Faz pedidos", "Confirme antes de pagar.");
        JSONArray backup = new JSONArray().put(new JSONObject().put("id", "resumo").put("name", "Resumo").put("content", "Resuma."));
        try { SkillStore.restoreCloud(ctx, backup); fail(); }
        catch (IOException expected) { assertTrue(SkillStore.list(ctx).stream().anyMatch(skill -> skill.id.equals("pedido"))); }
    }

    @Test
    public void memoryListsWhatTheStoreHolds() throws Exception {
        MemoryStore.save(ctx, null, "Café", "Prefere café sem açúcar.");
        MemoryActivity memory = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        assertNotNull(Screens.find(Screens.root(memory), "Café"));
    }

    @Test
    public void aCloudRestoreOverTheMasterLimitKeepsTheLocalMemories() throws Exception {
        MemoryStore.save(ctx, null, "Café", "Prefere café sem açúcar.");
        JSONArray cloud = new JSONArray();
        for (int i = 0; i < 5; i++) cloud.put(new JSONObject().put("id", "n" + i).put("title", "Nota " + i).put("text", "x".repeat(1400)));
        try { MemoryStore.restoreCloud(ctx, cloud); fail(); }
        catch (IOException expected) { assertEquals("Café", MemoryStore.list(ctx).get(0).title); }
    }

    @Test
    public void mcpConnectorIsAddedSwitchedAndRemoved() throws Exception {
        McpsActivity mcps = Robolectric.buildActivity(McpsActivity.class).setup().get();
        View root = Screens.root(mcps);
        Screens.tap(root, "Adicionar MCP remoto");
        List<EditText> f = fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        f.get(0).setText("Busca!");
        f.get(1).setText("https://mcp.example.com/mcp");
        confirmLatest();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível salvar: "));
        assertTrue(McpStore.list(mcps).isEmpty());

        Screens.tap(root, "Adicionar MCP remoto");
        f = fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        f.get(0).setText("busca");
        f.get(1).setText("https://mcp.example.com/mcp");
        f.get(2).setText("chave-secreta");
        confirmLatest();
        assertEquals("busca", McpStore.list(mcps).get(0).name);
        assertEquals("MCP salvo para o próximo turno do OpenCode.", ShadowToast.getTextOfLatestToast());

        Screens.tap(root, "Desativar");
        assertTrue(McpStore.list(mcps).get(0).disabled);
        Screens.tap(root, "Ativar");
        assertFalse(McpStore.list(mcps).get(0).disabled);
        Screens.tap(root, "Remover");
        confirmLatest();
        assertTrue(McpStore.list(mcps).isEmpty());
    }

    @Test
    public void preferencesDefaultAndTravelWithTheAccountExceptDeviceState() throws Exception {
        assertTrue(Prefs.updateNotices(ctx));
        assertTrue(Prefs.autonomousDefault(ctx));
        assertFalse(Prefs.agentsTapHasi(ctx));
        assertEquals("pt-BR", Prefs.voiceLang(ctx));
        assertEquals("pt-BR", Prefs.voiceLangs(ctx));
        assertNull(Prefs.appSafety(ctx, "com.bank"));
        assertEquals(0, Prefs.updateCheckedAt(ctx));

        Prefs.setAppSafety(ctx, "com.bank", "read");
        Prefs.setTermFont(ctx, 15f);
        Prefs.setBankPaused(ctx, true);
        JSONObject cloud = Prefs.cloudJson(ctx);
        assertFalse(cloud.has("bank_paused"));
        Prefs.setAppSafety(ctx, "com.bank", null);
        Prefs.setTermFont(ctx, 20f);
        Prefs.setBankPaused(ctx, false);
        Prefs.restoreCloud(ctx, new JSONObject(cloud.toString()));
        assertEquals("read", Prefs.appSafety(ctx, "com.bank"));
        assertEquals(15f, Prefs.termFont(ctx), 0);
        assertFalse(Prefs.bankPaused(ctx));
    }

    @Test
    public void agoReadsAsRelativeTime() {
        long now = System.currentTimeMillis();
        assertEquals("agora", MainActivity.ago(now));
        assertEquals("há 5 min", MainActivity.ago(now - 5 * 60_000));
        assertEquals("há 3 h", MainActivity.ago(now - 3 * 3_600_000));
        assertEquals("ontem", MainActivity.ago(now - 30 * 3_600_000L));
        assertEquals("há 4 dias", MainActivity.ago(now - 4 * 86_400_000L));
    }
}
