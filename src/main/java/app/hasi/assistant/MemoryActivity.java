/*
 * Displays the user's saved memories from MemoryStore in read-only cards, below an explanation
 * card that shows how much of the character budget is used. build creates the header and an empty
 * scrollable column once in onCreate. render refills that column from MemoryStore on each
 * onResume, so memories saved elsewhere appear when the user returns. This screen has no controls
 * for editing or removing memories.
 */
package app.hasi.assistant;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public class MemoryActivity extends Screen {
    /**
     * Column that render clears and refills; it is null until build runs, hence the check in
     * onResume.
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
        header.addView(Ui.title(this, "Skill Mestre Individual", 24), Ui.weight1());
        page.addView(header, Ui.full());

        ScrollView scroll = new ScrollView(this);
        list = Ui.column(this);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    private void render() {
        // Clearing first keeps each resume from appending a second copy of every card.
        list.removeAllViews();
        LinearLayout explanation = card();
        explanation.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 16));
        // masterSize adds title length plus text length plus 5 for every note. Two notes of 8+40
        // and 5+20 characters give 53 + 30 = 83, shown as "83 / 6000 caracteres usados".
        int usedCharacters = MemoryStore.masterSize(this);
        explanation.addView(Ui.text(this, "A Skill Mestre Individual guarda preferências, contexto e rotinas aprovados por você para novos chats. Ela é separada da Skill Mestre Nativa protegida do HASi. Não guarde senhas, códigos ou tokens aqui.",
                14, Ui.MUTED));
        // MemoryStore.MASTER_LIMIT is the cap that save enforces.
        explanation.addView(Ui.text(this, usedCharacters + " / " + MemoryStore.MASTER_LIMIT + " caracteres usados", 13,
                Ui.ACCENT_TEXT), topGap(8));
        explanation.addView(Ui.text(this, "Para adicionar, alterar, remover ou revisar memórias parecidas, peça ao HASi no chat. Ele apresentará a alteração e pedirá sua confirmação antes de aplicar.",
                14, Ui.ACCENT_TEXT), topGap(12));
        list.addView(explanation, margins(16, 8, 16, 0));

        // MemoryStore.list drops entries lacking an id, title or text, and returns an empty list
        // if the stored JSON cannot be read, in which case the heading reads "Nenhuma memória
        // salva".
        List<MemoryStore.Note> notes = MemoryStore.list(this);
        list.addView(Ui.sectionLabel(this, notes.isEmpty() ? "Nenhuma memória salva"
                : "Suas memórias"));
        for (MemoryStore.Note note : notes) addNote(note);
    }

    private void addNote(MemoryStore.Note note) {
        LinearLayout item = card();
        item.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));
        item.addView(Ui.title(this, note.title, 17));
        // The whole note text is shown without truncation; save caps each note at 1500 characters.
        item.addView(Ui.text(this, note.text, 14, Ui.MUTED), topGap(6));
        list.addView(item, margins(16, 8, 16, 0));
    }

    private LinearLayout card() {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(this, Ui.CARD, 16));
        return card;
    }

    private LinearLayout.LayoutParams topGap(int dp) {
        LinearLayout.LayoutParams gap = Ui.full();
        gap.topMargin = Ui.dp(this, dp);
        return gap;
    }

    private LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Ui.dp(this, left), Ui.dp(this, top),
                Ui.dp(this, right), Ui.dp(this, bottom));
        return params;
    }
}
