/*
 * Builds a scrollable screen of cards: one card for creating an agent, one per preset scene, then
 * one per stored routine, with a bottom navigation bar below. build() runs once from onCreate and
 * creates the list container. render() empties that container and refills it, and it runs from
 * onResume and again after each toggle or removal. Toggling and removing write to RoutineStore and
 * then call CloudSyncManager.upload before re-rendering.
 */
package app.hasi.assistant;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * Agent manager: lists ready-made scenes to adopt and the user's own agents,
 * which can be created, edited, paused or removed here.
 */
public final class AgentsActivity extends Screen {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate in the activity lifecycle, so this call also fills the list
        // the first time. It also picks up routines added or edited in AgentEditorActivity when
        // the user returns to this screen.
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
        header.addView(Ui.title(this, "Agentes", 24), Ui.weight1());
        root.addView(header, Ui.full());

        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        // A height of 0 with weight 1 gives the scroll area whatever height the header and the
        // bottom nav leave, which keeps the nav at the bottom of the screen.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This bar is built once in build(); render() only refills the list, so the bar is not
        // recreated on resume.
        root.addView(Ui.bottomNav(this, 2, ChatHub.get(this).runningCount()),
            Ui.full());
        setContentView(root);
    }

    private void render() {
        // Clearing the list first keeps repeated renders from stacking duplicate cards.
        list.removeAllViews();
        LinearLayout create = card();
        create.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
        create.addView(Ui.text(this,
            "Crie agentes para tarefas recorrentes. No horário combinado, o HASi executa o agente e avisa você — sem precisar abrir o chat para mandar a mensagem.",
            14, Ui.MUTED));
        Button newAgent = Ui.button(this, "Criar agente", true);
        // Passes null in place of a routine, so the editor opens without an existing agent.
        newAgent.setOnClickListener(v -> AgentEditorActivity.open(this, null));
        create.addView(newAgent, topGap(12));
        list.addView(create, margins(16, 8, 16, 0));

        list.addView(Ui.sectionLabel(this, "SCENES PRONTAS"), margins(16, 20, 16, 0));
        list.addView(Ui.text(this, "Adote uma ideia e personalize antes de salvar.", 13, Ui.MUTED),
            margins(16, 4, 16, 0));
        for (ScenePresets.Preset preset : ScenePresets.all()) addScene(preset);

        List<RoutineStore.Routine> routines = RoutineStore.list(this);
        // The heading text depends on whether any routine exists, so an empty store shows only
        // this heading and no agent cards.
        list.addView(Ui.sectionLabel(this, routines.isEmpty() ? "NENHUM AGENTE CRIADO" : "SEUS AGENTES"),
            margins(16, 20, 16, 0));
        for (RoutineStore.Routine routine : routines) addAgent(routine);
    }

    private void addScene(ScenePresets.Preset preset) {
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.addView(Ui.title(this, preset.title, 17));
        row.addView(Ui.text(this, preset.description, 14, Ui.MUTED), topGap(5));
        Button adopt = Ui.button(this, "Adotar", false);
        // Hands the preset's title and prompt to the editor instead of saving them, so the user
        // can change them before saving.
        adopt.setOnClickListener(v -> AgentEditorActivity.open(this, preset.title, preset.prompt));
        row.addView(adopt, topGap(10));
        list.addView(row, margins(16, 8, 16, 0));
    }

    private void addAgent(RoutineStore.Routine routine) {
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.addView(Ui.title(this, routine.title, 17));
        row.addView(Ui.text(this, Account.nameOf(routine.provider) + " · " + Recurrence.summary(routine),
            13, Ui.ACCENT_TEXT), topGap(5));
        row.addView(Ui.text(this, routine.prompt, 14, Ui.MUTED), topGap(5));
        // A paused routine shows "Pausado" whatever its autoRun value is. For an enabled routine,
        // autoRun=false gives "Só notifica · Ativo" in the OK color.
        String status = !routine.enabled
            ? "Pausado"
            : routine.autoRun
                ? "Automático"
                : "Só notifica";
        row.addView(Ui.text(this, status + " · " + (routine.enabled ? "Ativo" : "Inativo"),
            13, routine.enabled ? Ui.OK : Ui.MUTED), topGap(5));

        LinearLayout actions = Ui.row(this);
        Button edit = Ui.button(this, "Editar", false);
        edit.setOnClickListener(v -> AgentEditorActivity.open(this, routine));
        Button toggle = Ui.button(this, routine.enabled ? "Pausar" : "Ativar", false);
        // Flips enabled on the routine captured when this card was built, uploads the change, then
        // re-renders so the button label and the status line show the new state.
        toggle.setOnClickListener(v -> {
            RoutineStore.setEnabled(this, routine, !routine.enabled);
            CloudSyncManager.upload(this);
            render();
        });
        Button remove = Ui.button(this, "Remover", false);
        remove.setOnClickListener(v -> remove(routine));
        actions.addView(edit, Ui.wrap());
        LinearLayout.LayoutParams toggleParams = Ui.wrap();
        toggleParams.leftMargin = Ui.dp(this, 8);
        actions.addView(toggle, toggleParams);
        LinearLayout.LayoutParams removeParams = Ui.wrap();
        removeParams.leftMargin = Ui.dp(this, 8);
        actions.addView(remove, removeParams);
        row.addView(actions, topGap(9));
        list.addView(row, margins(16, 8, 16, 0));
    }

    private void remove(RoutineStore.Routine routine) {
        // Removal waits for confirmation; Cancel has a null listener and only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
            .setTitle("Remover agente?")
            .setMessage(routine.title)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Remover", (dialog, which) -> {
                // Follows the same order as the toggle: change the store, upload, then render.
                RoutineStore.remove(this, routine);
                CloudSyncManager.upload(this);
                render();
            })
            .show();
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(this, Ui.CARD, 16));
        return card;
    }

    /**
     * Full-width params with only a top margin, given in dp, used to space the views inside a
     * card.
     */
    private LinearLayout.LayoutParams topGap(int dp) {
        LinearLayout.LayoutParams params = Ui.full();
        params.topMargin = Ui.dp(this, dp);
        return params;
    }

    /**
     * Margins are given in dp and converted to pixels here; every call in this class passes 0 for
     * bottom, so cards are spaced by their top margin alone.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Ui.dp(this, left), Ui.dp(this, top), Ui.dp(this, right), Ui.dp(this, bottom));
        return params;
    }
}
