/*
 * Shows the user's subscriptions, balance, payments, AI usage and plan catalog, and lets them
 * subscribe to a plan. load fetches the finance data and then the catalog on a background thread,
 * stores both in fields and, back on the UI thread, either shows an error with a retry button or
 * calls render. render rebuilds the whole scrollable body from those cached fields, and the period
 * chips re-run it without another request. The subscribe button runs checkout on another thread,
 * dims the page while it waits, then opens the returned payment link through an ACTION_VIEW
 * intent.
 */
package app.hasi.assistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detalhe de uso e financeiro: assinaturas, saldo, pagamentos, uso de IA e
 * catálogo de planos, carregados do control plane. Assinar abre o link de
 * pagamento retornado pelo checkout.
 */
public final class FinanceActivity extends Screen {
    /**
     * Scrollable container that load, render and setBusy clear or restyle; onCreate creates it
     * before the first load, so it is never null when they run.
     */
    private LinearLayout body;
    /**
     * Last finance response: subscriptions, wallet, payments and usage. It is null until the first
     * load callback, and render only runs after a load with no error.
     */
    private JSONObject finance;
    /**
     * Plan catalog from the same load; render tolerates it being null or having no plans list.
     */
    private JSONObject plans;
    /**
     * Key into the usage object that picks which bucket array usageCard draws; the chips set it to
     * daily, monthly or yearly.
     */
    private String period = "monthly";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 4));
        Button back = Ui.button(this, "‹", false);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 44)));
        top.addView(Ui.title(this, "Uso e financeiro", 24), Ui.weight1());
        Button refresh = Ui.button(this, "↻", false);
        // Refetches both finance data and catalog and redraws from scratch.
        refresh.setOnClickListener(v -> load());
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 44)));
        root.addView(top, Ui.full());

        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 32));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take all space
        // below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        load();
    }

    /**
     * Shows a loading text, then requests finance and then plans on a named thread, so an
     * exception from the first call skips the second. The first exception message becomes the
     * error shown with a retry button.
     */
    private void load() {
        body.removeAllViews();
        body.addView(Ui.text(this, "Carregando…", 14, Ui.MUTED));
        new Thread(() -> {
            String error = null;
            JSONObject fin = null;
            JSONObject catalog = null;
            try {
                ControlPlaneClient c = new ControlPlaneClient(this);
                fin = c.finance();
                catalog = c.plans();
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Copies into effectively final locals so the UI-thread lambda can capture them.
            JSONObject finalFin = fin;
            JSONObject finalCat = catalog;
            String finalError = error;
            runOnUiThread(() -> {
                // Both fields are overwritten before the error check, so a failed reload drops the
                // data from any earlier successful load.
                this.finance = finalFin;
                this.plans = finalCat;
                if (finalError != null) {
                    body.removeAllViews();
                    body.addView(Ui.text(this, finalError, 14, Ui.ERR));
                    Button retry = Ui.button(this, "Tentar de novo", true);
                    retry.setOnClickListener(v -> load());
                    body.addView(retry, topGap(12));
                    return;
                }
                render();
            });
        }, "hasi-finance").start();
    }

    /**
     * Clears the body and appends sections in a fixed order: current plan, balance, payments,
     * usage chips with chart, and plan catalog. Any section whose data is missing or empty shows a
     * notice instead of rows.
     */
    private void render() {
        body.removeAllViews();

        body.addView(section("PLANO ATUAL"));
        JSONArray subs = finance.optJSONArray("subscriptions");
        if (subs == null || subs.length() == 0) {
            body.addView(Ui.text(this, "Nenhuma assinatura ativa. Escolha um plano abaixo.", 14, Ui.MUTED));
        } else {
            for (int i = 0; i < subs.length(); i++) {
                body.addView(subscriptionRow(subs.optJSONObject(i)));
            }
        }

        JSONObject wallet = finance.optJSONObject("wallet");
        // A missing wallet object or balanceCents key counts as 0, shown as a zero currency
        // amount.
        int balance = wallet == null ? 0 : wallet.optInt("balanceCents", 0);
        body.addView(section("SALDO"), topGap(24));
        LinearLayout balanceCard = card();
        balanceCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        balanceCard.addView(Ui.title(this, money(balance), 26));
        balanceCard.addView(Ui.text(this,
                "Créditos manuais e reembolsos. Sem débito por uso de IA nesta versão.",
                12, Ui.MUTED), topGap(4));
        body.addView(balanceCard, topGap(6));

        body.addView(section("PAGAMENTOS E RECARGAS"), topGap(24));
        JSONArray payments = finance.optJSONArray("payments");
        if (payments == null || payments.length() == 0) {
            body.addView(Ui.text(this, "Nenhum pagamento registrado.", 14, Ui.MUTED));
        } else {
            for (int i = 0; i < payments.length(); i++) {
                body.addView(paymentRow(payments.optJSONObject(i)));
            }
        }

        body.addView(section("USO DE IA (INFORMATIVO)"), topGap(24));
        LinearLayout chips = Ui.row(this);
        chips.addView(chip("Dia", "daily"), Ui.weight1());
        chips.addView(chip("Mês", "monthly"), Ui.weight1());
        chips.addView(chip("Ano", "yearly"), Ui.weight1());
        body.addView(chips, topGap(4));
        body.addView(usageCard(), topGap(8));

        body.addView(section("ESCOLHER PLANO"), topGap(24));
        // The catalog is the last section, so the early return on a null or empty list skips only
        // the plan rows.
        JSONArray list = plans == null ? null : plans.optJSONArray("plans");
        if (list == null || list.length() == 0) {
            body.addView(Ui.text(this, "Catálogo indisponível no momento.", 14, Ui.MUTED));
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            body.addView(planRow(list.optJSONObject(i)));
        }
    }

    private View subscriptionRow(JSONObject sub) {
        // An array entry that is not an object becomes a dash, so each entry still yields one row.
        if (sub == null) return Ui.text(this, "—", 14, Ui.MUTED);
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        row.addView(Ui.title(this, sub.optString("name", "Plano"), 15));
        row.addView(Ui.text(this, product(sub.optString("product", "")) + " · "
                + sub.optString("status", ""), 12, Ui.ACCENT_TEXT), topGap(3));
        row.addView(Ui.text(this, "Válido até "
                + date(sub.optString("current_period_end", "")), 12, Ui.MUTED), topGap(3));
        return row;
    }

    private View paymentRow(JSONObject pay) {
        if (pay == null) return Ui.text(this, "—", 14, Ui.MUTED);
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout line = Ui.row(this);
        line.addView(Ui.title(this,
                money(pay.optInt("paid_amount_cents", pay.optInt("amount_cents", 0))), 15),
                Ui.weight1());
        line.addView(Ui.monoText(this,
                pay.optString("status", "").toUpperCase(Locale.ROOT), 11,
                statusColor(pay.optString("status", ""))));
        row.addView(line);
        row.addView(Ui.text(this, pay.optString("plan_name", "") + " · "
                + product(pay.optString("product", "")), 12, Ui.MUTED), topGap(3));
        // Uses paid_at when present, otherwise created_at, and date shows a dash when both are
        // missing.
        row.addView(Ui.text(this, date(pay.optString("paid_at",
                pay.optString("created_at", ""))), 12, Ui.MUTED), topGap(3));
        String receipt = pay.optString("receipt_url", "");
        // The receipt button appears only when a non-empty URL is present; it is handed to
        // whatever app handles ACTION_VIEW.
        if (!receipt.isEmpty()) {
            Button open = Ui.button(this, "Ver comprovante", false);
            open.setOnClickListener(v -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(receipt))));
            row.addView(open, topGap(8));
        }
        return row;
    }

    /**
     * Draws the bucket array for the selected period; each bucket has a bucket label and an events
     * count.
     */
    private View usageCard() {
        LinearLayout chart = card();
        chart.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        JSONObject usage = finance.optJSONObject("usage");
        JSONArray buckets = usage == null ? null : usage.optJSONArray(period);
        if (buckets == null || buckets.length() == 0) {
            chart.addView(Ui.text(this, "Ainda não há eventos de uso registrados.", 13, Ui.MUTED));
            return chart;
        }
        // Starting at 1 keeps the width division from dividing by zero when every count is 0. The
        // maximum covers all buckets, including older ones that are not drawn.
        int max = 1;
        for (int i = 0; i < buckets.length(); i++) {
            JSONObject b = buckets.optJSONObject(i);
            if (b != null) max = Math.max(max, b.optInt("events", 0));
        }
        // Barras horizontais simples dos últimos 12 períodos, proporcionais ao maior valor.
        int start = Math.max(0, buckets.length() - 12);
        // Only the last 12 buckets are drawn: with 20 buckets, start is 8 and indices 8 to 19
        // appear.
        for (int i = start; i < buckets.length(); i++) {
            JSONObject b = buckets.optJSONObject(i);
            if (b == null) continue;
            LinearLayout row = Ui.row(this);
            row.addView(Ui.monoText(this, b.optString("bucket", ""), 12, Ui.TEXT),
                    Ui.wrap());
            LinearLayout bar = new LinearLayout(this);
            // Bar width is 120dp scaled by events over max, with a 2-pixel floor so empty buckets
            // stay visible. For example, at 3x density 120dp is 360 pixels; 5 events against a max
            // of 20 gives 360 * 5 / 20 = 90. Multiplying before the integer division keeps
            // precision.
            int width = Math.max(2, (Ui.dp(this, 120) * b.optInt("events", 0)) / max);
            bar.setLayoutParams(new LinearLayout.LayoutParams(width, Ui.dp(this, 10)));
            bar.setBackgroundColor(Ui.ACCENT);
            LinearLayout track = Ui.row(this);
            track.setBackgroundColor(Ui.CARD);
            track.addView(bar);
            row.addView(track, Ui.weight1());
            row.addView(Ui.monoText(this, String.valueOf(b.optInt("events", 0)), 12, Ui.MUTED),
                    Ui.wrap());
            chart.addView(row, topGap(8));
        }
        return chart;
    }

    private View planRow(JSONObject plan) {
        if (plan == null) return Ui.text(this, "—", 14, Ui.MUTED);
        String code = plan.optString("code", "");
        int monthly = plan.optInt("monthly_price_cents", 0);
        // A missing period_months defaults to 1, which shows the price with the mensal label.
        int months = plan.optInt("period_months", 1);
        LinearLayout row = card();
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        row.addView(Ui.title(this, plan.optString("name", code), 15));
        // The displayed price is the monthly price times the number of months. For example, 2990
        // cents over 12 months gives 35880 cents, formatted as R$ 358,80.
        row.addView(Ui.text(this, money(monthly * months)
                + (months > 1 ? " · " + months + " meses" : " · mensal"), 13, Ui.ACCENT_TEXT),
                topGap(3));
        Button subscribe = Ui.button(this, "Assinar", true);
        // Sends the plan code as captured here, which is empty if the catalog entry has none.
        subscribe.setOnClickListener(v -> checkout(code));
        row.addView(subscribe, topGap(10));
        return row;
    }

    /** Pede o checkout do plano e abre o link de pagamento retornado. */
    private void checkout(String planCode) {
        // Dims the body before the request. The callback always restores it before reporting. The
        // URL comes from portalUrl, falling back to url; if both are empty, a fixed error message
        // is shown as a toast instead of opening anything.
        setBusy(true);
        new Thread(() -> {
            String portalUrl = null;
            String error = null;
            try {
                JSONObject offer =
                        new ControlPlaneClient(this).checkout(planCode);
                portalUrl = offer.optString("portalUrl", "");
                if (portalUrl.isEmpty()) {
                    portalUrl = offer.optString("url", "");
                }
                if (portalUrl.isEmpty()) error = "Link de pagamento não retornado.";
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalUrl = portalUrl;
            String finalError = error;
            runOnUiThread(() -> {
                setBusy(false);
                if (finalError != null) {
                    Toast.makeText(this, finalError, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only with a non-empty URL, since an empty one already produced an error.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
            });
        }, "hasi-checkout").start();
    }

    private void setBusy(boolean busy) {
        // Sem spinner dedicado: esmaece a página enquanto o checkout roda.
        body.setEnabled(!busy);
        // Every call with true from checkout is paired with a false in its UI-thread callback.
        body.setAlpha(busy ? 0.6f : 1f);
    }

    private Button chip(String label, String value) {
        // Compares against the current period, so after a chip tap and re-render exactly one chip
        // is highlighted.
        boolean selected = value.equals(period);
        Button chip = Ui.button(this, label, false);
        chip.setBackground(Ui.outlined(this,
                selected ? Ui.ACCENT_SOFT : Ui.CARD, 12,
                selected ? Ui.ACCENT : Ui.OUTLINE, selected ? 2 : 1));
        chip.setTextColor(selected ? Ui.ACCENT_TEXT : Ui.TEXT);
        // Re-renders from the cached finance and plans fields without a network request.
        chip.setOnClickListener(v -> { period = value; render(); });
        return chip;
    }

    private String product(String value) {
        // Maps the three known product codes to labels; any other value, including an empty one,
        // is shown unchanged.
        return "desktop".equals(value) ? "Desktop" : "mobile".equals(value) ? "APK"
                : "bundle".equals(value) ? "Desktop + APK" : value;
    }

    private int statusColor(String status) {
        // paid uses the OK color, refunded and failed the error color, and every other status the
        // muted color.
        if ("paid".equals(status)) return Ui.OK;
        if ("refunded".equals(status) || "failed".equals(status)) return Ui.ERR;
        return Ui.MUTED;
    }

    /**
     * Converts cents to reais and formats them in the pt-BR currency style, so 12345 becomes R$
     * 123,45.
     */
    private String money(int cents) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
                .format(cents / 100.0);
    }

    private String date(String value) {
        // The text "null" is treated like a missing value, since org.json can return it as text
        // for a JSON null.
        if (value == null || value.isEmpty() || "null".equals(value)) return "—";
        try {
            DateTimeFormatter fmt =
                    DateTimeFormatter.ofPattern("dd/MM/yyyy",
                            Locale.getDefault());
            // Instant.parse accepts ISO-8601 instants only. The day comes from the device time
            // zone, so it can differ from the UTC day, and input that fails to parse is shown as
            // received.
            return fmt.format(ZonedDateTime.ofInstant(
                    Instant.parse(value), ZoneId.systemDefault()));
        } catch (Exception e) {
            return value;
        }
    }

    private TextView section(String value) {
        return Ui.sectionLabel(this, value);
    }

    private LinearLayout card() {
        LinearLayout box = Ui.column(this);
        // Every section card shares this rounded background, with a radius of 14 in the units
        // Ui.rounded uses.
        box.setBackground(Ui.rounded(this, Ui.CARD, 14));
        return box;
    }

    /**
     * Full-width layout params with a top margin given in dp, used for the spacing between stacked
     * views.
     */
    private LinearLayout.LayoutParams topGap(int dp) {
        LinearLayout.LayoutParams p = Ui.full();
        p.topMargin = Ui.dp(this, dp);
        return p;
    }

}
