package app.hasi.assistant;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Safety rails for autonomous execution: risky labels, money apps, approvals and Hasi's own
 * controls. */
final class Guard {

    private static String plan;
    private static long approvedAt;
    private static long planAt;
    private static final long APPROVAL_VALID_MS = 10 * 60 * 1000L;

    /**
     * Concurrent map because authorizeRun, endRun and autoRun are not synchronized. Each value is
     * an absolute expiry time in milliseconds.
     */
    private static final java.util.Map<String, Long> AUTO_RUNS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final long AUTO_RUN_MS = 30 * 60 * 1000L;

    /** Words that mark a label as a money action. */
    private static final Pattern MONEY = Pattern.compile("(?iu)"
            + "\\b(pay|payment|purchase|buy|checkout|order|subscribe|transfer|donate"
            + "|pagar|pagamento|comprar|compra|checkout|pedido|assinar|transferir"
            + "|pix\\b|boleto|cart[aã]o|cash|wallet|bank|banco|finance|invest|crypto|bitcoin)");

    private static final Set<String> MONEY_PACKAGES = new HashSet<>(Arrays.asList(
            "com.paypal.android.p2pmobile", "com.revolut.revolut", "de.number26.android",
            "com.google.android.apps.walletnfcrel", "com.wise.android", "com.transferwise.android",
            "com.klarna.android", "com.coinbase.android", "com.binance.dev",
            "com.amazon.mShop.android.shopping", "com.ebay.mobile", "com.android.vending"));

    /** Apps that default to read mode. An explicit choice per app overrides this. */
    private static final Set<String> HARD_BY_DEFAULT = new HashSet<>(Arrays.asList(
            "com.whatsapp", "com.whatsapp.w4b", "com.google.android.apps.messaging",
            "com.samsung.android.messaging", "com.android.mms", "org.telegram.messenger",
            "org.thoughtcrime.securesms", "com.facebook.orca", "com.facebook.katana",
            "com.instagram.android", "com.snapchat.android", "com.twitter.android",
            "com.zhiliaoapp.musically", "com.linkedin.android", "com.discord", "com.Slack",
            "com.viber.voip", "com.google.android.gm", "com.microsoft.office.outlook",
            "com.yahoo.mobile.client.android.mail", "com.google.android.dialer",
            "com.android.dialer", "com.samsung.android.dialer", "com.oneplus.dialer",
            "com.android.vending", "com.amazon.mShop.android.shopping", "com.ebay.mobile",
            "com.paypal.android.p2pmobile", "com.revolut.revolut", "de.number26.android",
            "com.google.android.apps.walletnfcrel", "com.wise.android",
            "com.transferwise.android", "com.klarna.android", "com.coinbase.android",
            "com.binance.dev"));
    private static final Pattern HARD_NAME = Pattern.compile(
            "(?i)(bank|banking|pay|wallet|finance|credit|sparkasse|volksbank|boursorama|revolut|n26|crypto|trading|broker)");
    /**
     * Top-level alternation used with matches(), so only a label that is exactly one of these
     * words counts as generic, e.g. "OK" but not "OK, send".
     */
    private static final Pattern GENERIC = Pattern.compile(
            "(?i)submit|button|btn|input|ok|go|enter|envoyer|absenden|enviar|invia");

    /**
     * Bring any casing or spacing of a label to a single comparable form.
     * Shared by the rule lists so they agree on what counts as the same label.
     */
    static String norm(String s) {
        // Locale.ROOT keeps lowercasing the same on every device locale.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Pulls a human readable label out of a button node, looking at the node itself,
     * its children, its view id and nearby nodes.
     */
    static String buttonLabel(AccessibilityNodeInfo n) {
        String raw = rawButtonLabel(n);
        // A missing or generic label falls back to the view id, then to a neighbour. If both fail,
        // the raw value, possibly generic or null, is returned.
        if (raw == null || GENERIC.matcher(raw.trim()).matches()) {
            String derived = viewIdButtonLabel(n);
            if (derived != null) return derived;
            derived = siblingButtonLabel(n);
            if (derived != null) return derived;
        }
        return raw;
    }

    private static String rawButtonLabel(AccessibilityNodeInfo n) {
        // Climbs at most 4 levels while nodes are not clickable. The first clickable node is the
        // last one examined: its own text, up to 6 children, then its id.
        for (int depth = 0; n != null && depth < 4; depth++) {
            String own = shortLabel(n);
            if (own != null) return own;
            if (!n.isClickable()) {
                n = n.getParent();
                continue;
            }
            for (int i = 0; i < Math.min(n.getChildCount(), 6); i++) {
                AccessibilityNodeInfo child = n.getChild(i);
                String text = child == null ? null : shortLabel(child);
                if (text != null) return text;
            }
            String id = n.getViewIdResourceName();
            // "com.x:id/send_button" gives "send button".
            if (id != null) return id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
            break;
        }
        return null;
    }

    /** Label from a developer id such as kyc_submit_button → kyc. */
    private static String viewIdButtonLabel(AccessibilityNodeInfo n) {
        int d = 0;
        for (AccessibilityNodeInfo x = n; x != null && d < 4; d++, x = x.getParent()) {
            String id = x.getViewIdResourceName();
            if (id != null) {
                String label = id.substring(id.lastIndexOf('/') + 1)
                        .replaceAll("[-_.]+", " ")
                        .replaceAll("(?i)\\b(submit|button|btn|input)\\b", " ")
                        .trim().replaceAll("\\s+", " ");
                // At least 3 letters or spaces and no digits. Ids containing "autoid" are
                // rejected.
                if (label.matches("[\\p{L} ]{3,}") && !label.contains("autoid")) return label;
            }
            // The first clickable ancestor is checked, then the climb stops.
            if (x.isClickable()) break;
        }
        return null;
    }

    /** If the action control itself has no label, read an adjacent visible field/title. */
    private static String siblingButtonLabel(AccessibilityNodeInfo button) {
        AccessibilityNodeInfo parent = button.getParent();
        // Looks at the parent and the grandparent only, and at most 8 children of each. The button
        // itself is among them, but its generic label is filtered out.
        for (int level = 0; parent != null && level < 2; level++, parent = parent.getParent()) {
            for (int i = 0, count = Math.min(parent.getChildCount(), 8); i < count; i++) {
                AccessibilityNodeInfo child = parent.getChild(i);
                String label = child == null ? null : shortLabel(child);
                if (label != null && !GENERIC.matcher(label).matches()) return label;
            }
        }
        return null;
    }

    private static String shortLabel(AccessibilityNodeInfo n) {
        // Text is preferred; a blank text falls through to the content description.
        for (CharSequence cs : new CharSequence[]{n.getText(), n.getContentDescription()}) {
            if (cs == null) continue;
            String s = cs.toString().trim().replaceAll("\\s+", " ");
            // Truncated to 40 characters plus an ellipsis.
            if (!s.isEmpty()) return s.length() > 40 ? s.substring(0, 40) + "…" : s;
        }
        return null;
    }

    static boolean autonomous(android.content.Context ctx, String pkg) {
        return pkg != null && "execute".equals(mode(ctx, pkg, null));
    }
    static String mode(android.content.Context ctx, String pkg, CharSequence label) {
        return modeWhy(ctx, pkg, label)[0];
    }
    /** The mode for an app and why it applies. An explicit choice always wins. Otherwise the
     * basis is stated, and the fallback to the autonomous default is named rather than implied. */
    static String[] modeWhy(android.content.Context ctx, String pkg, CharSequence label) {
        // First element is the mode, second the reason shown to the user.
        if (pkg == null) return new String[]{"chat", ""};
        String explicit = Prefs.appSafety(ctx, pkg);
        if (explicit != null) return new String[]{explicit, "Sua escolha"};
        if (HARD_BY_DEFAULT.contains(pkg)) {
            return new String[]{"read", "Sugerido: mensagens, redes sociais, chamadas ou dinheiro"};
        }
        Matcher pkgName = HARD_NAME.matcher(pkg);
        if (pkgName.find()) return new String[]{"read",
            "Sugerido: o nome tem “" + pkgName.group(1) + "”"};
        if (label != null) {
            Matcher name = HARD_NAME.matcher(label);
            if (name.find()) return new String[]{"read",
                "Sugerido: o nome tem “" + name.group(1) + "”"};
        }
        // Any failure, such as a package that is not installed, skips these checks and falls back
        // to the default.
        try {
            android.content.pm.ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            if (ai.category == android.content.pm.ApplicationInfo.CATEGORY_SOCIAL)
                return new String[]{"read", "Sugerido: um app social"};
            // The installed app name is consulted only when the caller gave no label.
            if (label == null) {
                CharSequence appLabel = ctx.getPackageManager().getApplicationLabel(ai);
                if (appLabel != null) {
                    Matcher byName = HARD_NAME.matcher(appLabel);
                    if (byName.find()) return new String[]{"read",
                        "Sugerido: o nome tem “" + byName.group(1) + "”"};
                }
            }
        } catch (Exception ignored) {}
        return Prefs.autonomousDefault(ctx)
                ? new String[]{"execute", "Sugerido"}
                : new String[]{"read", "Sua escolha da configuração: leitura sem execução"};
    }

    private Guard() {}

    /** Records an approved plan; both it and the approval stay valid for APPROVAL_VALID_MS. */
    static synchronized void approved(String p) {
        // Both clocks start together; takeApproval() later clears only approvedAt, so the plan
        // outlives the one-shot approval.
        approvedAt = planAt = System.currentTimeMillis();
        plan = p;
    }

    /** The approved plan, while it remains valid. */
    static synchronized String approvedPlan() {
        return plan != null && System.currentTimeMillis() - planAt < APPROVAL_VALID_MS ? plan : null;
    }

    /** Lets this chat run without asking until AUTO_RUN_MS has passed. */
    static void authorizeRun(String chatId) {
        if (chatId != null) AUTO_RUNS.put(chatId, System.currentTimeMillis() + AUTO_RUN_MS);
    }
    static void endRun(String chatId) { if (chatId != null) AUTO_RUNS.remove(chatId); }

    static boolean autoRun() {
        // The run grant is keyed by the chat McpServer.CALLER_CHAT reports; with none there is
        // nothing to look up.
        String chatId = McpServer.CALLER_CHAT.get();
        if (chatId == null) return false;
        Long until = AUTO_RUNS.get(chatId);
        if (until == null) return false;
        // Expired grants are removed lazily here rather than by a timer, unless renewed meanwhile.
        if (System.currentTimeMillis() >= until) { AUTO_RUNS.remove(chatId, until); return false; }
        return true;
    }

    /** A label or a package the user reviews one last time before it runs. */
    static boolean moneyRisk(String s) { return s != null && MONEY.matcher(s).find(); }
    static boolean moneyApp(String pkg) {
        return pkg != null && (MONEY_PACKAGES.contains(pkg) || HARD_NAME.matcher(pkg).find());
    }

    /** True once, within the window. */
    synchronized static boolean takeApproval() {
        boolean ok = approvedAt > 0L && System.currentTimeMillis() - approvedAt < APPROVAL_VALID_MS;
        approvedAt = 0L;
        return ok;
    }

    /** The node under a screen point, resolved by window layer rather than by tree depth, so an
     * overlay above the content is the one that answers. */
    static AccessibilityNodeInfo nodeAt(List<AccessibilityWindowInfo> windows, int x, int y) {
        AccessibilityWindowInfo top = null;
        Rect b = new Rect();
        for (AccessibilityWindowInfo w : windows) {
            // Accessibility overlays never answer a point. Among the remaining windows that
            // contain it, the highest layer wins.
            if (w.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) continue;
            w.getBoundsInScreen(b);
            if (!b.contains(x, y)) continue;
            if (top == null || w.getLayer() > top.getLayer()) top = w;
        }
        if (top == null) return null;
        AccessibilityNodeInfo node = top.getRoot();
        if (node == null) return null;
        for (int depth = 0; depth < 60; depth++) {
            AccessibilityNodeInfo hit = null;
            // Children are scanned last to first, so a later sibling is taken before an earlier
            // one it overlaps. Invisible children are skipped.
            for (int i = node.getChildCount() - 1; i >= 0; i--) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child == null || !child.isVisibleToUser()) continue;
                child.getBoundsInScreen(b);
                if (b.contains(x, y)) { hit = child; break; }
            }
            // The deepest visible node containing the point is returned; the 60-step cap bounds
            // the descent.
            if (hit == null) return node;
            node = hit;
        }
        return node;
    }

    static boolean isHasi(AccessibilityNodeInfo node) {
        if (node == null || node.getPackageName() == null) return false;
        // Assumes the installed package name equals the Java package of BuildInfo.
        return BuildInfo.class.getPackage().getName().contentEquals(node.getPackageName());
    }

    /** Whether the node sits inside a WebView, as in Hasi’s internal browser. */
    static boolean isInternalBrowserContent(AccessibilityNodeInfo node) {
        // Any WebView within 12 ancestors counts.
        for (int depth = 0; node != null && depth < 12; depth++, node = node.getParent())
            if ("android.webkit.WebView".contentEquals(node.getClassName())) return true;
        return false;
    }

    /** WebView content while the browser has an active permission identity. */
    static boolean isAgentBrowserContent(AccessibilityNodeInfo node) {
        if (!isInternalBrowserContent(node)) return false;
        String pkg = BrowserActivity.activePermissionPackage();
        return pkg != null && !pkg.trim().isEmpty();
    }

    /** The app whose rules apply to this foreground content: the browser's permission identity
     * for agent browser content, otherwise the node package. */
    static String permissionPackage(AccessibilityNodeInfo node) {
        if (isAgentBrowserContent(node))
            return BrowserActivity.activePermissionPackage();
        return node == null || node.getPackageName() == null ? null :
            node.getPackageName().toString();
    }

    /** Foreground identity: the active browser permission package if any, else the fallback. */
    static String foregroundPermissionPackage(String fallback) {
        // A blank permission package counts as none. When it is set, it wins over the fallback
        // regardless of the content.
        String browser = BrowserActivity.activePermissionPackage();
        return browser != null && !browser.trim().isEmpty() ? browser : fallback;
    }

    /** Hasi's own controls are off limits unless agents may tap Hasi, and even then nodes marked
     * protected or inside an accessibility overlay stay off limits. Agent browser content is
     * exempt. */
    static boolean offLimits(android.content.Context ctx, AccessibilityNodeInfo node) {
        if (!isHasi(node)) return false;
        if (isAgentBrowserContent(node)) return false;
        if (!Prefs.agentsTapHasi(ctx)) return true;
        int d = 0;
        // Any ancestor within 60 steps that carries the protected extra or sits in an
        // accessibility overlay makes the node off limits.
        for (AccessibilityNodeInfo x = node; x != null && d < 60; d++, x = x.getParent()) {
            if (x.getExtras().getBoolean("app.hasi.protected", false)) return true;
            if (x.getWindow() != null
                    && x.getWindow().getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY)
                return true;
        }
        return false;
    }

    /** The cleaned text if it is short (at most 30 characters and 4 words) and names a risky
     * action, or null. */
    static String riskyString(String raw) {
        if (raw == null) return null;
        String s = raw.trim().replaceAll("[ \t\r\n]+", " ");
        // Example: "Send" passes; "Please send this to everyone now" is rejected for length and
        // word count before the pattern is tried.
        return s.isEmpty() || s.length() > 30 || s.split("[ \t\r\n]+").length > 4
                || !RISKY.matcher(s).find() ? null : s;
    }

    static String riskyLabel(AccessibilityNodeInfo node) {
        int d = 0;
        for (AccessibilityNodeInfo x = node; x != null && d < 4; d++, x = x.getParent()) {
            String own = risky(x);
            if (own != null) return own;
            // Non-clickable nodes pass the check upward. The first clickable node within 4 levels
            // has up to 6 children checked, then the search ends.
            if (!x.isClickable()) continue;
            for (int i = 0; i < Math.min(x.getChildCount(), 6); i++) {
                AccessibilityNodeInfo c = x.getChild(i);
                String label = c == null ? null : risky(c);
                if (label != null) return label;
            }
            return null;
        }
        return null;
    }

    private static String risky(AccessibilityNodeInfo x) {
        for (CharSequence cs : new CharSequence[]{x.getText(), x.getContentDescription(), x.getTooltipText()}) {
            if (cs == null) continue;
            String s = cs.toString().trim();
            // Each source is judged alone; a long text is skipped and the next source is tried.
            if (s.isEmpty() || s.length() > 30 || s.split("\\s+").length > 4) continue;
            if (RISKY.matcher(s).find()) return s;
        }
        String id = x.getViewIdResourceName();
        // Needs ':', '/' or '_' before the word, e.g. "com.x:id/btn_send" gives "btn send". The
        // match is on the lowercased id; the returned label keeps the original case.
        if (id != null && RISKY_ID.matcher(id.toLowerCase(java.util.Locale.ROOT)).find())
            return id.substring(id.lastIndexOf('/') + 1).replace('_', ' ');
        return null;
    }

    /** A saved label, for all apps or bound to one app, with that app's name for display. */
    static final class Rule {
        final String label, pkg, app; // pkg null = all apps
        Rule(String l, String p, String a) { label = l; pkg = p; app = a; }
        org.json.JSONObject json() throws org.json.JSONException {
            // A null pkg is stored as "" and read back as null by of(), so an all-apps rule
            // survives the round trip.
            return new org.json.JSONObject().put("label", label)
                    .put("pkg", pkg == null ? "" : pkg).put("app", app == null ? "" : app);
        }
        static Rule of(org.json.JSONObject o) {
            String p = o.optString("pkg");
            // A missing app name comes back as "", which describe() treats like null.
            return new Rule(o.optString("label"), p.isEmpty() ? null : p, o.optString("app"));
        }
        /** What the list shows: the label, and which app it applies to. */
        String describe() {
            return label + " · " + (pkg == null ? "todos os apps" : (app == null || app.isEmpty() ? pkg : app));
        }
    }

    static java.util.List<Rule> rules(android.content.Context ctx, String key) {
        java.util.List<Rule> out = new java.util.ArrayList<>();
        try {
            org.json.JSONArray a = new org.json.JSONArray(Prefs.guardList(ctx, key));
            // A parse failure keeps the rules read so far; an unreadable list is empty.
            for (int i = 0; i < a.length(); i++) out.add(Rule.of(a.getJSONObject(i)));
        } catch (Exception ignored) { }
        return out;
    }

    static void saveRules(android.content.Context ctx, String key, java.util.List<Rule> rules) {
        org.json.JSONArray a = new org.json.JSONArray();
        try { for (Rule r : rules) a.put(r.json()); } catch (Exception ignored) { }
        Prefs.setGuardList(ctx, key, a.toString());
    }

    static void addRule(android.content.Context ctx, String key, Rule rule) {
        java.util.List<Rule> rules = rules(ctx, key);
        // One rule per label and app, most recent first.
        rules.removeIf(r -> norm(r.label).equals(norm(rule.label)) && Objects.equals(r.pkg, rule.pkg));
        rules.add(0, rule); saveRules(ctx, key, rules);

        // The same label and app is dropped from the other of the allow and ask lists.
        String other = "allow".equals(key) ? "ask" : "allow";
        rules = rules(ctx, other);
        boolean removed = false;
        for (java.util.Iterator<Rule> it = rules.iterator(); it.hasNext();) {
            Rule r = it.next();
            if (norm(r.label).equals(norm(rule.label)) && Objects.equals(r.pkg, rule.pkg)) {
                it.remove(); removed = true;
            }
        }
        // The other list is rewritten only when something was removed from it.
        if (removed) saveRules(ctx, other, rules);
    }

    /** Remember a button by app, never as a global allow rule. */
    static void remember(android.content.Context ctx, String label, String pkg, String app) {
        if (label == null || pkg == null) return;
        java.util.List<Rule> rules = rules(ctx, "seen");
        rules.removeIf(r -> norm(r.label).equals(norm(label)) && pkg.equals(r.pkg));
        rules.add(0, new Rule(label, pkg, app));
        while (rules.size() > 150) rules.remove(rules.size() - 1);
        saveRules(ctx, "seen", rules);
    }

    /** Whole-word, case-insensitive membership of a label in a saved list (it is never a
     * regex), either for all apps or for this app. */
    static boolean listed(android.content.Context ctx, String key, String label, String pkg) {
        if (label == null) return false;
        String q = norm(label);
        for (Rule r : rules(ctx, key)) {
            if (r.pkg != null && !r.pkg.equals(pkg)) continue;
            String n = norm(r.label);
            // A rule matches the whole label or its leading words: "send" matches "send now" but
            // not "sender". An empty rule never matches.
            if (!n.isEmpty() && (q.equals(n) || q.startsWith(n + " "))) return true;
        }
        return false;
    }

    /** Irreversible or externally visible action labels. */
    private static final Pattern RISKY = Pattern.compile("(?iu)^[^\\p{L}]*(?:"
            // Optional navigation prefix such as "proceed to".
            + "(?:proceed|continue|go) to "
            + "|passer (?:à la|au) |weiter zur |zur "
            + ")?(send|post|publish|share now|tweet|reply all|submit|confirm|pay|pay now|buy|buy now|purchase|order|"
            + "place order|checkout|check out|payment|add to cart|add to basket|add to bag|add to trolley|"
            + "subscribe|transfer|donate|delete|remove|erase|uninstall|unfriend|block|report|unsubscribe|"
            + "deactivate|factory reset|reset|sign out|log out|logout|call|"
            + "envoyer|envoi|publier|partager maintenant|répondre à tous|valider|confirmer|payer|acheter|"
            + "commander|ajouter au panier|passer la commande|passer commande|caisse|s'abonner|virement|"
            + "transférer|supprimer|effacer|désinstaller|bloquer|signaler|se désabonner|désactiver|"
            + "réinitialiser|se déconnecter|déconnexion|appeler|senden|absenden|bezahlen|kaufen|bestellen|"
            + "löschen|entfernen|in den einkaufswagen|in den warenkorb|kasse|enviar|pagar|comprar|eliminar|borrar|"
            + "añadir al carrito|agregar al carrito|inviare|pagare|acquista|elimina|aggiungi al carrello|"
            + "إرسال|ارسال|أرسل|دفع|ادفع|شراء|اشتر|حذف|احذف|تأكيد|اتصال|أضف إلى السلة|إضافة إلى السلة"
            + ")(?![\\p{L}])");

    private static final Pattern RISKY_ID = Pattern.compile(
            "(?i)[:/_](send|send_button|sendbutton|btn_send|delete|pay|buy|post|submit|add-to-cart|add_to_cart|addtocart)\\b");
}
