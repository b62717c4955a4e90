/*
 * Shows an introduction card, a card with the user's memory size and a collapsible card for each
 * personal skill, and lets the user create, edit, enable or disable, and remove skills. The layout
 * is built once in onCreate, while render clears and rebuilds the list from SkillStore in onResume
 * and after every successful change. Creating and editing go through a bottom sheet, then
 * saveSkill, then a confirmation dialog, then persistSkill. Toggling and removal first ask for
 * confirmation. After each successful store change CloudSyncManager.upload runs and then the list
 * is redrawn.
 */
package app.hasi.assistant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

/**
 * Screen for the Personal Skills plus the individual memory card. Every successful create, edit,
 * toggle or removal uploads the local state to the cloud.
 */
public class SkillsActivity extends Screen {

    /**
     * Container that render refills; assigned in build, so it is null until onCreate has run.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        build();
    }

    /**
     * The first render happens here rather than in onCreate, and it runs again on every return to
     * the screen, for example from the memory screen, so the memory size and skill list stay up to
     * date.
     */
    @Override protected void onResume() {
        super.onResume();
        if (list != null) render();
    }

    private void build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        Button back = Ui.button(this, "‹", false);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 44)));
        header.addView(Ui.title(this, "Skills do HASi", 24), Ui.weight1());
        root.addView(header, Ui.full());

        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll fill whatever space the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Clearing all views first keeps repeated renders from stacking duplicate cards. Order is
     * intro, memory card, section label, then skills in the enabled-first order that
     * SkillStore.list returns.
     */
    private void render() {
        list.removeAllViews();
        LinearLayout intro = card();
        intro.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
        intro.addView(Ui.text(this,
                "A Skill Mestre Nativa define o comportamento protegido do HASi e não é editável. A Skill Mestre Individual guarda suas memórias aprovadas; as Skills Pessoais acrescentam capacidades específicas.",
                14, Ui.MUTED));
        Button create = Ui.button(this, "Criar Skill Pessoal", true);
        // A null skill tells edit to open an empty create form.
        create.setOnClickListener(v -> edit(null));
        intro.addView(create, topGap(12));
        list.addView(intro, margins(16, 8, 16, 0));
        addMaster();

        List<SkillStore.Skill> skills = SkillStore.list(this);
        list.addView(Ui.sectionLabel(this, skills.isEmpty() ? "Nenhuma Skill Pessoal" : "Skills Pessoais"));
        for (SkillStore.Skill skill : skills) addSkill(skill);
    }

    private void addMaster() {
        LinearLayout card = card();
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        card.addView(Ui.title(this, "Skill Mestre Individual", 17));
        card.addView(Ui.text(this, "Memórias do usuário carregadas nos próximos chats.", 14, Ui.MUTED),
                topGap(5));
        // Shows the current size against the cap that MemoryStore.save enforces.
        card.addView(Ui.text(this, MemoryStore.masterSize(this) + " / " + MemoryStore.MASTER_LIMIT + " caracteres",
                13, Ui.ACCENT_TEXT), topGap(6));
        Button manage = Ui.button(this, "Gerenciar memória", false);
        manage.setOnClickListener(v -> startActivity(new Intent(this, MemoryActivity.class)));
        card.addView(manage, topGap(10));
        list.addView(card, margins(16, 8, 16, 0));
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(this, Ui.CARD, 16));
        return card;
    }

    private LinearLayout.LayoutParams topGap(int value) {
        LinearLayout.LayoutParams params = Ui.full();
        params.topMargin = Ui.dp(this, value);
        return params;
    }

    /**
     * The skill object is the snapshot from this render and is captured by every button on the
     * card; because each change ends in render, the captured enabled flag matches what is on disk
     * when the button is used.
     */
    private void addSkill(SkillStore.Skill skill) {
        LinearLayout card = card();
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        LinearLayout title = Ui.column(this);
        title.addView(Ui.title(this, skill.name, 17));
        title.addView(Ui.monoText(this, skill.id, 12, Ui.ACCENT_TEXT), topGap(2));
        card.addView(title, Ui.full());

        LinearLayout details = Ui.column(this);
        // Details start collapsed; tapping the title block switches between GONE and VISIBLE.
        details.setVisibility(View.GONE);
        details.addView(Ui.text(this, skill.description, 14, Ui.MUTED), topGap(12));
        details.addView(Ui.text(this, skill.enabled ? "Ativa nos próximos chats" : "Desativada",
                13, skill.enabled ? Ui.ACCENT_TEXT : Ui.MUTED), topGap(6));
        LinearLayout actions = Ui.row(this);
        Button edit = Ui.button(this, "Editar", false);
        edit.setOnClickListener(v -> edit(skill));
        Button toggle = Ui.button(this, skill.enabled ? "Desativar" : "Ativar", false);
        toggle.setOnClickListener(v -> confirmToggle(skill));
        Button remove = Ui.button(this, "Remover", false);
        remove.setOnClickListener(v -> confirmRemove(skill));
        actions.addView(edit, Ui.wrap());
        LinearLayout.LayoutParams toggleParams = Ui.wrap();
        toggleParams.leftMargin = Ui.dp(this, 8);
        actions.addView(toggle, toggleParams);
        LinearLayout.LayoutParams removeParams = Ui.wrap();
        removeParams.leftMargin = Ui.dp(this, 8);
        actions.addView(remove, removeParams);
        details.addView(actions, topGap(10));
        card.addView(details, Ui.full());
        title.setOnClickListener(v -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        list.addView(card, margins(16, 8, 16, 0));
    }

    private void confirmToggle(SkillStore.Skill skill) {
        new AlertDialog.Builder(this)
                .setTitle(skill.enabled ? "Desativar Skill Pessoal?" : "Ativar Skill Pessoal?")
                .setMessage(skill.name + (skill.enabled
                        ? " deixará de ser carregada nos próximos chats."
                        : " será carregada nos próximos chats."))
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(skill.enabled ? "Desativar" : "Ativar",
                        (dialog, which) -> applyToggle(skill))
                .show();
    }

    /**
     * The toast wording uses the old flag: when skill.enabled was true, the skill has just been
     * disabled. Store errors such as an id clash are shown through the exception message, and in
     * that case the upload is skipped.
     */
    private void applyToggle(SkillStore.Skill skill) {
        try {
            SkillStore.setEnabled(this, skill.id, !skill.enabled);
            CloudSyncManager.upload(this);
            render();
            Toast.makeText(this, skill.enabled ? "Skill desativada." : "Skill ativada.",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível alterar a skill: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null existing means create, and the fields start empty; otherwise they are prefilled. The
     * identifier stays editable, but saveSkill rejects any change to it.
     */
    private void edit(SkillStore.Skill existing) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout sheet = Ui.column(this);
        sheet.setBackground(Ui.corners(this, Ui.CARD, 24, 24, 0, 0));
        sheet.setPadding(Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 16));
        sheet.addView(Ui.title(this, existing == null ? "Criar habilidade" : "Editar habilidade", 24),
                Ui.full());
        sheet.addView(Ui.text(this,
                existing == null
                        ? "Dê um nome e ensine ao HASi como essa habilidade deve agir."
                        : "Atualize as instruções sem perder o cadastro existente.",
                14, Ui.MUTED), topGap(6));

        ScrollView scroll = new ScrollView(this);
        LinearLayout form = Ui.column(this);
        EditText id = formField(form, "Identificador", "Ex.: farmalink-pedido",
                existing == null ? "" : existing.id, false);
        EditText name = formField(form, "Nome da habilidade", "Ex.: Pedidos no Pharmalink",
                existing == null ? "" : existing.name, false);
        EditText description = formField(form, "Descrição", "Explique brevemente o que ela faz",
                existing == null ? "" : existing.description, false);
        EditText content = formField(form, "Como ela deve agir?", "Descreva as regras, etapas e confirmações necessárias",
                existing == null ? "" : existing.content, true);
        scroll.addView(form);
        sheet.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = Ui.row(this);
        Button cancel = Ui.outlinedButton(this, "Cancelar", Ui.TEXT);
        cancel.setOnClickListener(v -> dialog.dismiss());
        Button save = Ui.button(this, "Salvar habilidade", true);
        save.setOnClickListener(v -> saveSkill(dialog, existing, id, name, description, content));
        actions.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
        saveParams.leftMargin = Ui.dp(this, 10);
        actions.addView(save, saveParams);
        sheet.addView(actions, topGap(14));

        dialog.setContentView(sheet);
        // The transparent window background lets the sheet's rounded top corners show, and the
        // window behind is dimmed by 0.55.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.55f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            // The sheet takes 88% of the display height, so on a 2000 px tall screen it is 1760
            // px, anchored at the bottom.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.88f));
        });
        dialog.show();
        // The same size and gravity are also applied right after show, in addition to the show
        // listener.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.88f));
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private EditText formField(LinearLayout form, String label, String hint,
                               String value, boolean multiline) {
        // The first field gets a 14 dp gap above its label and later fields get 12 dp, using the
        // child count before the label is added.
        form.addView(Ui.title(this, label, 14), topGap(form.getChildCount() == 0 ? 14 : 12));
        EditText field = new EditText(this);
        field.setSingleLine(!multiline);
        field.setHint(hint);
        field.setText(value);
        field.setTextSize(16);
        field.setTextColor(Ui.TEXT);
        field.setHintTextColor(Ui.MUTED);
        field.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        field.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        field.setBackground(Ui.outlined(this, Ui.DARK ? Ui.CARD2 : Ui.BG, 12, Ui.OUTLINE, 1));
        field.setInputType(multiline
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT);
        if (multiline) field.setMinLines(8);
        form.addView(field, Ui.full());
        return field;
    }

    /**
     * Only identifier, name and body are checked for blanks here; an empty description gets
     * through and is rejected by SkillStore.validate, whose message then appears in the
     * persistSkill toast.
     */
    private void saveSkill(Dialog dialog, SkillStore.Skill existing, EditText id,
                           EditText name, EditText description, EditText content) {
        String slug = id.getText().toString().trim();
        String title = name.getText().toString().trim();
        String body = content.getText().toString().trim();
        if (slug.isEmpty() || title.isEmpty() || body.isEmpty()) {
            Toast.makeText(this, "Preencha o identificador, o nome e as instruções.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // An edit may not rename a skill; the exception is caught just below, so it only shows
            // a toast.
            if (existing != null && !existing.id.equals(slug)) {
                throw new IllegalArgumentException("o identificador não pode ser alterado");
            }
            new AlertDialog.Builder(this)
                    .setTitle(existing == null ? "Criar Skill Pessoal?" : "Salvar alterações?")
                    .setMessage("A Skill Pessoal será "
                            + (existing == null ? "criada" : "atualizada")
                            + " para os próximos chats do HASi.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Confirmar", (confirmation, choice) -> persistSkill(
                            dialog, existing, slug, title, description.getText().toString().trim(), body))
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível salvar: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void persistSkill(Dialog dialog, SkillStore.Skill existing,
                              String slug, String title, String summary, String body) {
        try {
            SkillStore.save(this, slug, title, summary, body);
            CloudSyncManager.upload(this);
            // The sheet is dismissed only after a successful save, so on failure the form keeps
            // what the user typed.
            dialog.dismiss();
            render();
            Toast.makeText(this, "Skill Pessoal salva para os próximos chats do HASi.",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível salvar: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void confirmRemove(SkillStore.Skill skill) {
        new AlertDialog.Builder(this)
                .setTitle("Remover skill?")
                .setMessage(skill.name + " não será carregada em novos chats.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Remover", (dialog, which) -> {
                    try {
                        // Deletes the folder from both roots, whichever state the skill was in;
                        // success shows no toast, only the redrawn list.
                        SkillStore.remove(this, skill.id);
                        CloudSyncManager.upload(this);
                        render();
                    } catch (Exception e) {
                        Toast.makeText(this, "Não foi possível remover: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        // The margins are given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Ui.dp(this, left), Ui.dp(this, top), Ui.dp(this, right), Ui.dp(this, bottom));
        return params;
    }
}
