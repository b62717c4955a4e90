/*
 * Shows a bottom-sheet dialog listing the free models for one backend and lets the user choose the
 * default used for new chats. show builds the sheet, marks the saved default with a radio and adds
 * a text filter only when there are more than 12 models; fill rebuilds the rows for each query.
 * Tapping a row saves the choice through Prefs, dismisses the sheet and then runs the caller's
 * callback.
 */
package app.hasi.assistant;

import static app.hasi.assistant.Ui.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class DefaultModelPicker {
    private DefaultModelPicker() {}

    static void show(Activity activity, String backend, Runnable onPicked) {
        LinearLayout box = column(activity);
        box.addView(title(activity, "Modelo padrão", 18));
        TextView hint = text(activity, "Usado somente em novos chats. Cada chat pode trocar de modelo depois.",
                13, MUTED);
        hint.setPadding(0, dp(activity, 2), 0, dp(activity, 8));
        box.addView(hint);

        // Each entry is read as {id, label}: index 0 is saved and compared, index 1 is shown.
        final String[][] models = Models.freeForBackend(backend);
        LinearLayout list = column(activity);
        // A one-slot array lets the row listeners reach a dialog that is only created afterwards;
        // it is filled before the sheet is shown, so no tap can find it empty.
        final Dialog[] ref = new Dialog[1];
        // Read once, so the radio marks the default as it was when the sheet opened.
        final String current = Prefs.defaultModel(activity, backend);
        if (models.length > 12) {
            EditText filter = filter(activity);
            box.addView(filter, full());
            filter.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Each edit clears and rebuilds the whole list for the new query.
                    fill(activity, list, models, backend, current, s.toString(), ref, onPicked);
                }
            });
        }
        fill(activity, list, models, backend, current, "", ref, onPicked);
        box.addView(list, full());
        ref[0] = bottomSheet(activity, box);
        ref[0].show();
    }

    private static EditText filter(Context context) {
        EditText input = new EditText(context);
        input.setHint("filtrar modelos…");
        input.setHintTextColor(MUTED);
        input.setTextColor(TEXT);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        input.setBackground(outlined(context, BG, 12, OUTLINE, 1));
        return input;
    }

    private static void fill(Context context, LinearLayout list, String[][] models, String backend,
                             String current, String query, Dialog[] dialog, Runnable onPicked) {
        list.removeAllViews();
        // Matching is a case-insensitive substring test on id or label, so an empty query lists
        // every model; Locale.ROOT keeps lowercasing the same on every device language.
        String lowered = query.trim().toLowerCase(Locale.ROOT);
        for (String[] model : models) {
            if (!lowered.isEmpty() && !model[0].toLowerCase(Locale.ROOT).contains(lowered)
                    && !model[1].toLowerCase(Locale.ROOT).contains(lowered)) continue;
            LinearLayout row = row(context);
            row.setPadding(dp(context, 4), dp(context, 10), dp(context, 4), dp(context, 10));
            row.setBackgroundResource(ripple(context, false));
            row.addView(radio(context, model[0].equals(current)));
            LinearLayout labels = column(context);
            labels.setPadding(dp(context, 14), 0, 0, 0);
            labels.addView(title(context, model[1], 15));
            labels.addView(single(monoText(context, Models.displayId(backend, model[0]), 12, MUTED)));
            row.addView(labels, weight1());
            // Saves first, then dismisses, then notifies, so the callback already sees the new
            // default.
            row.setOnClickListener(v -> {
                Prefs.setDefaultModel(context, backend, model[0]);
                dialog[0].dismiss();
                onPicked.run();
            });
            list.addView(row, full());
        }
    }

    /**
     * Draws a 22dp ring, accent-colored when selected, with a 10dp accent dot inside only for the
     * selected row.
     */
    private static LinearLayout radio(Context context, boolean on) {
        LinearLayout circle = new LinearLayout(context);
        circle.setBackground(outlined(context, 0, 11, on ? ACCENT : MUTED, 2));
        circle.setGravity(Gravity.CENTER);
        if (on) {
            View dot = new View(context);
            dot.setBackground(oval(ACCENT));
            circle.addView(dot, new LinearLayout.LayoutParams(dp(context, 10), dp(context, 10)));
        }
        circle.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)));
        return circle;
    }
}
