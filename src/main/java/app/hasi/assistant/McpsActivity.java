/*
 * Shows a screen for managing remote MCP connectors kept in McpStore. It has a fixed card about
 * the phone tools, a card for adding a connector, and one card per saved connector. onCreate
 * builds the header and an empty scrollable column once. render refills that column from
 * McpStore.list on every onResume, so the first fill happens when the activity first resumes.
 * Saving, toggling and removing each write through McpStore and then call render again, so the
 * screen redraws from stored data instead of patching rows, and store failures surface as a Toast
 * carrying the exception message.
 */
package app.hasi.assistant;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

public class McpsActivity extends Screen {
    /**
     * Column inside the scroll view that render clears and refills; it stays null until build
     * runs, which is why onResume checks it before rendering.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the store again on each resume picks up connectors that changed while this
        // screen was in the background.
        if (list != null) render();
    }

    private void build() {
        LinearLayout page = Ui.column(this);
        page.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        Button back = Ui.button(this, "‹", false);
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 44)));
        header.addView(Ui.title(this, "MCPs do OpenCode", 24), Ui.weight1());
        page.addView(header, Ui.full());

        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        // A height of 0 with weight 1 lets the scroll view take all the vertical space left under
        // the header.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private void render() {
        // Clearing first keeps repeated renders from stacking duplicate cards.
        list.removeAllViews();
        LinearLayout systemCard = card();
        systemCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        systemCard.addView(Ui.title(this, "Ferramentas do telefone", 17));
        systemCard.addView(Ui.text(this, "Ativas em todo chat do HASi. Esta conexão é protegida e não pode ser substituída por um MCP desta lista.", 14, Ui.MUTED),
                topGap(6));
        list.addView(systemCard, margins(16, 8, 16, 0));

        list.addView(Ui.sectionLabel(this, "Conectores remotos"));
        LinearLayout add = card();
        add.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
        add.addView(Ui.text(this, "Adicione MCPs remotos sem login. Eles entram no próximo turno do OpenCode; chaves e OAuth serão adicionados depois, com armazenamento seguro.", 14, Ui.MUTED));
        Button create = Ui.button(this, "Adicionar MCP remoto", true);
        create.setOnClickListener(view -> add());
        add.addView(create, topGap(12));
        list.addView(add, margins(16, 6, 16, 0));

        List<McpStore.Mcp> items = McpStore.list(this);
        // The "Seus MCPs" heading appears only when at least one connector is stored.
        if (!items.isEmpty()) list.addView(Ui.sectionLabel(this, "Seus MCPs"));
        for (McpStore.Mcp item : items) addMcpRow(item);
    }

    private void addMcpRow(McpStore.Mcp item) {
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.addView(Ui.title(this, item.name, 17));
        row.addView(Ui.monoText(this, item.url, 12, Ui.MUTED), topGap(3));
        row.addView(Ui.text(this, item.disabled ? "Desativado" : "Ativo no próximo turno do OpenCode", 13,
                item.disabled ? Ui.MUTED : Ui.OK), topGap(6));

        LinearLayout actions = Ui.row(this);
        Button toggle = Ui.button(this, item.disabled ? "Ativar" : "Desativar", false);
        // Passing item.disabled as the new enabled value flips the state: a disabled connector
        // becomes enabled, and an active one becomes disabled.
        toggle.setOnClickListener(view -> updateEnabled(item, item.disabled));
        Button remove = Ui.button(this, "Remover", false);
        remove.setOnClickListener(view -> confirmRemove(item));
        actions.addView(toggle, Ui.wrap());
        LinearLayout.LayoutParams gap = Ui.wrap();
        gap.leftMargin = Ui.dp(this, 8);
        actions.addView(remove, gap);
        row.addView(actions, topGap(10));
        list.addView(row, margins(16, 8, 16, 0));
    }

    private void add() {
        LinearLayout box = Ui.column(this);
        EditText name = input("Nome, ex.: search", "");
        EditText url = input("URL HTTPS do MCP", "");
        EditText key = input("Chave API opcional (Bearer)", "");
        box.addView(name);
        box.addView(url, topGap(8));
        box.addView(key, topGap(8));
        // An AlertDialog positive button dismisses the dialog after its handler runs, whether or
        // not saving succeeded, so a failed save shows only the Toast and the typed values are
        // lost.
        new AlertDialog.Builder(this)
                .setTitle("Novo MCP remoto")
                .setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    try {
                        // Name and URL are trimmed before saving, while the key is passed exactly
                        // as typed; validation and its error messages come from McpStore.save.
                        McpStore.save(this, name.getText().toString().trim(),
                                url.getText().toString().trim(), key.getText().toString());
                        render();
                        Toast.makeText(this, "MCP salvo para o próximo turno do OpenCode.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "Não foi possível salvar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    private void updateEnabled(McpStore.Mcp item, boolean enabled) {
        try {
            // The store is addressed by item.name, so the name identifies the connector for both
            // updates and removals.
            McpStore.setEnabled(this, item.name, enabled);
            render();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível atualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void confirmRemove(McpStore.Mcp item) {
        new AlertDialog.Builder(this)
                .setTitle("Remover MCP?")
                .setMessage(item.name + " deixará de ser usado nos próximos chats.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Remover", (dialog, which) -> {
                    try {
                        // The list is re-rendered only after the store call returns without
                        // throwing; on failure the old card stays and a Toast explains why.
                        McpStore.remove(this, item.name);
                        render();
                    } catch (Exception e) {
                        Toast.makeText(this, "Não foi possível remover: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Builds a themed single-line field; value is its initial text, and every caller here passes
     * an empty string.
     */
    private EditText input(String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setSingleLine(true);
        return input;
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(this, Ui.CARD, 16));
        return card;
    }

    /**
     * Full-width params with only a top margin, converted from dp through Ui.dp, used to space
     * children inside a card.
     */
    private LinearLayout.LayoutParams topGap(int dp) {
        LinearLayout.LayoutParams gap = Ui.full();
        gap.topMargin = Ui.dp(this, dp);
        return gap;
    }

    /**
     * Full-width, wrap-height params with all four margins given in dp, used to space cards within
     * the list.
     */
    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Ui.dp(this, left), Ui.dp(this, top), Ui.dp(this, right), Ui.dp(this, bottom));
        return params;
    }
}
