package app.hasi.assistant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Set;

/**
 * What the two faces of the chats, ChatActivity and the floating Bubble, draw and decide alike, so
 * each piece has one source. compact: the bubble's small panel, with smaller type and padding.
 * The callbacks that differ (each face's adapter classes) are passed in.
 */
final class ChatViews {
    private ChatViews() {}

    /** A turn's steps with their durations; folded unless the user opened it (openLogs outlives re-renders). */
    static class Steps {
        final LinearLayout view;
        /** Its tap folds or unfolds; each face sets its own listener, which calls toggle. */
        final TextView header;
        private final Sessions.Message message;
        private final Set<Sessions.Message> openLogs;
        private final LinearLayout rows;

        Steps(Context c, Sessions.Message message, Set<Sessions.Message> openLogs) {
            this.message = message;
            this.openLogs = openLogs;
            view = Ui.column(c);
            view.setPadding(Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10), Ui.dp(c, 6));
            view.setBackground(Ui.outlined(c, 0, 12, Ui.OUTLINE, 1));
            header = Ui.text(c, "", 12, Ui.MUTED);
            view.addView(header, Ui.full());
            rows = Ui.column(c);
            long now = System.currentTimeMillis();
            for (Sessions.Step st : message.steps)
                rows.addView(Ui.monoText(c, (st.finishedAt == 0 ? "▶ " : "✓ ")
                        + ExecutionTrace.action(st.label, st.startedAt, st.finishedAt == 0 ? now : st.finishedAt), 12, Ui.MUTED));
            view.addView(rows, Ui.full());
            show();
        }

        final void toggle() {
            if (!openLogs.remove(message)) openLogs.add(message);
            show();
        }

        private void show() {
            boolean open = openLogs.contains(message);
            rows.setVisibility(open ? View.VISIBLE : View.GONE);
            int n = message.steps.size();
            header.setText((open ? "▾ " : "▸ ") + n + (n == 1 ? " passo" : " passos"));
        }
    }

    /**
     * Adds one message to into: its step log (log, null without steps), its files, its text (copy
     * answers a long press) and the warning when a phone action was not checked on the screen.
     */
    static void addMessage(Context c, LinearLayout into, Sessions.Message m, View log,
                           View.OnLongClickListener copy, boolean compact) {
        boolean user = "user".equals(m.role);
        LinearLayout row = Ui.column(c);
        row.setGravity(user ? Gravity.END : Gravity.START);
        if (log != null) row.addView(log, Ui.full());
        for (String f : m.files)
            row.addView(Ui.single(Ui.monoText(c, "📎 " + new File(f).getName(), 12, Ui.MUTED)), Ui.wrap());
        if (!m.text.isEmpty() || m.steps.isEmpty() && m.files.isEmpty()) {
            boolean error = "error".equals(m.role);
            int h = Ui.dp(c, compact ? 12 : 14), v = Ui.dp(c, compact ? 8 : 10);
            TextView t = Ui.text(c, m.text.isEmpty() ? "…" : m.text, compact ? 14 : 15,
                    user ? Ui.ON_ACCENT : error ? Ui.ERR : Ui.TEXT);
            t.setPadding(h, v, h, v);
            t.setBackground(Ui.rounded(c, user ? Ui.ACCENT : error ? Ui.ERR_SOFT : Ui.CARD, compact ? 16 : 18));
            t.setOnLongClickListener(copy);
            row.addView(t, Ui.wrap());
        }
        if (m.unverified)
            row.addView(Ui.text(c, "⚠ Uma ação no telefone não foi conferida na tela depois.", 12, Ui.ERR), Ui.wrap());
        int side = Ui.dp(c, compact ? 32 : 40);
        LinearLayout.LayoutParams p = Ui.full();
        p.setMargins(user ? side : 0, 0, user ? 0 : side, Ui.dp(c, compact ? 6 : 8));
        into.addView(row, p);
    }

    /** A message's long press: its text goes to the clipboard. */
    static boolean copy(Context c, String text) {
        c.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("HASi", text));
        Toast.makeText(c, "Copiado", Toast.LENGTH_LONG).show();
        return true;
    }

    /** Reads the last reply aloud when it is not the user's; whether it did (then the mic opens again). */
    static boolean speakLast(Context c, Sessions.Session s) {
        Sessions.Message last = s.last();
        if (last == null || "user".equals(last.role)) return false;
        Voice.speak(c, last.text);
        return true;
    }

    /** The speaker shows whether replies are read aloud; muting stops the reply being read. */
    static void showSpeaker(Context c, ImageButton speaker, boolean on) {
        speaker.setImageResource(on ? R.drawable.ms_volume_up : R.drawable.ms_volume_off);
        if (!on) Voice.stopSpeaking();
        Toast.makeText(c, on ? "Respostas em voz alta" : "Respostas só no texto", Toast.LENGTH_LONG).show();
    }

    /** The send button turns into stop while the chat works. */
    static void showSend(ImageButton b, boolean running) {
        b.setImageResource(running ? R.drawable.ic_stop : R.drawable.ms_arrow_upward);
        b.setContentDescription(running ? "Parar" : "Enviar");
    }

    /** Fills the working line: the ring, then the chat's status beside it, which it returns. */
    static TextView statusLine(Context c, LinearLayout row, RingView ring, boolean compact) {
        int size = Ui.dp(c, compact ? 18 : 20);
        row.addView(ring, new LinearLayout.LayoutParams(size, size));
        TextView status = Ui.text(c, "", 12, Ui.MUTED);
        status.setPadding(Ui.dp(c, 8), 0, 0, 0);
        row.addView(status, Ui.weight1());
        return status;
    }

    static void showStatus(RingView ring, TextView status, Sessions.Session s) {
        ring.setSpinning(s.running);
        status.setText(s.status == null ? "" : s.status);
    }

    /** The composer's field. */
    static EditText input(Context c, boolean compact) {
        EditText input = new EditText(c);
        input.setHint("Mensagem");
        input.setHintTextColor(Ui.MUTED);
        input.setTextColor(Ui.TEXT);
        input.setTextSize(15);
        input.setMaxLines(compact ? 4 : 6);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        int v = Ui.dp(c, compact ? 8 : 10);
        input.setPadding(Ui.dp(c, 14), v, Ui.dp(c, 14), v);
        input.setBackground(Ui.outlined(c, Ui.CARD, compact ? 20 : 22, Ui.OUTLINE, 1));
        return input;
    }

    /** The bar shown while the phone listens, hidden until then: cancel drops what was heard, send sends it. */
    static VoiceBar voiceBar(Context c) {
        VoiceBar bar = new VoiceBar(c, new VoiceBar.Actions() {
            @Override public void cancel() { Voice.stopListening(); }

            @Override public void send() { Voice.finishListening(); }
        });
        bar.setVisibility(View.GONE);
        return bar;
    }

    /** Starts listening with the bar showing prompt; on a failure the bar goes, the reason is shown and this is false. */
    static boolean listen(Context c, VoiceBar bar, String prompt, Voice.Listener listener) {
        bar.begin(prompt);
        bar.setVisibility(View.VISIBLE);
        String error = Voice.listen(c, listener);
        if (error == null) return true;
        bar.setVisibility(View.GONE);
        Toast.makeText(c, error, Toast.LENGTH_LONG).show();
        return false;
    }

    // Model.

    /** "modelo padrão" while the chat follows the agent's default. */
    static String modelName(Sessions.Session s) {
        return s.model == null ? "modelo padrão" : Models.displayId(s.agent, s.model);
    }

    /** The model picker's heading. */
    static void modelHeading(Context c, LinearLayout box, boolean compact) {
        box.addView(Ui.title(c, "Modelo deste chat", compact ? 16 : 18));
        box.addView(Ui.text(c, "Só este chat muda. O padrão para novos chats fica nos Ajustes.", compact ? 12 : 13, Ui.MUTED));
    }

    /** One of the agent's models for chat s, marked when it is the chat's; pick takes the tap. */
    static LinearLayout modelRow(Context c, Sessions.Session s, String[] model, View.OnClickListener pick) {
        LinearLayout row = Ui.column(c);
        row.setPadding(Ui.dp(c, 4), Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 10));
        row.setBackgroundResource(Ui.ripple(c, false));
        row.addView(Ui.title(c, (model[0].equals(s.model) ? "● " : "") + model[1], 15));
        row.addView(Ui.single(Ui.monoText(c, Models.displayId(s.agent, model[0]), 12, Ui.MUTED)));
        row.setOnClickListener(pick);
        return row;
    }

    /** A chip (a recent model, a starter, an agent); selected ones are filled. */
    static TextView chip(Context c, String text, boolean selected) {
        TextView chip = Ui.single(Ui.text(c, text, 13, selected ? Ui.ON_ACCENT : Ui.ACCENT_TEXT));
        chip.setPadding(Ui.dp(c, 12), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6));
        chip.setBackground(Ui.rounded(c, selected ? Ui.ACCENT : Ui.ACCENT_SOFT, 14));
        return chip;
    }

    /** A chip's place in a row of chips. */
    static LinearLayout.LayoutParams chipParams(Context c) {
        LinearLayout.LayoutParams p = Ui.wrap();
        p.rightMargin = Ui.dp(c, 6);
        return p;
    }

    // Cards the phone tools raise.

    /** What the chat's card shows; each face rebuilds its cards only when this changes. */
    static String cardKey(Sessions.Session s) {
        return s.cardKind == null ? null : s.cardKind + "\n" + s.cardText;
    }

    /** Adds the frame of the chat's card to cards: its label (an approval or a question) and the agent's text. */
    static LinearLayout card(Context c, LinearLayout cards, Sessions.Session s, boolean compact) {
        LinearLayout card = Ui.column(c);
        int h = Ui.dp(c, compact ? 12 : 14), v = Ui.dp(c, compact ? 10 : 12);
        card.setPadding(h, v, h, v);
        card.setBackground(Ui.rounded(c, Ui.CARD2, 16));
        card.addView(Ui.sectionLabel(c, "approval".equals(s.cardKind) ? "APROVAR PLANO" : "PERGUNTA"));
        card.addView(Ui.text(c, s.cardText, compact ? 14 : 15, Ui.TEXT));
        LinearLayout.LayoutParams p = Ui.full();
        p.bottomMargin = Ui.dp(c, 6);
        cards.addView(card, p);
        return card;
    }

    /** The field for a change to the plan, or a written answer to a question. */
    static EditText answerField(Context c, boolean approval) {
        EditText field = new EditText(c);
        field.setHint(approval ? "O que mudar no plano?" : "Sua resposta");
        field.setTextColor(Ui.TEXT);
        field.setHintTextColor(Ui.MUTED);
        return field;
    }

    /** The answer the agent gets for typed text: a change to the plan is marked as one. */
    static String typedAnswer(boolean approval, String text) {
        return approval ? "change: " + text : text;
    }
}
