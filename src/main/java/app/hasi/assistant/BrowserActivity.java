/*
 * An in-app WebView browser for http and https, with an address bar, a back/forward/reload toolbar
 * and an AgentWebViewBridge exposed to page JavaScript. Static fields publish the current
 * instance, whether it is resumed, and the permission package from the launching intent, so other
 * code can reach the bridge through agentBridge only while this screen is on top. A non-empty
 * permission package switches every status text to the automatic-control wording. An app-internal
 * broadcast closes the screen when authentication completes.
 */
package app.hasi.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class BrowserActivity extends Screen {
    static final String EXTRA_URL = "url";
    static final String EXTRA_PERMISSION_PACKAGE = "permission_package";

    /**
     * These fields are shared by all instances and read through static accessors; volatile makes a
     * write on one thread visible to reads on any other.
     */
    private static volatile BrowserActivity current;
    private static volatile String activePermissionPackage;
    private static volatile boolean visible;

    private WebView web;
    private EditText address;
    private ProgressBar progress;
    private TextView status;
    private AgentWebViewBridge agent;

    private final BroadcastReceiver authComplete = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { finish(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // This is stored before buildView runs, because agentControlled reads it to choose the
        // initial status text and the toolbar label.
        activePermissionPackage = getIntent().getStringExtra(EXTRA_PERMISSION_PACKAGE);
        IntentFilter filter = new IntentFilter("app.hasi.assistant.OPENCODE_AUTH_COMPLETE");
        // From API 33 the receiver must be registered with an export flag; it is registered as not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(authComplete, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(authComplete, filter);
        setContentView(buildView());
        current = this;
        load(getIntent().getStringExtra(EXTRA_URL));
    }

    private View buildView() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 4));
        ImageButton close = Ui.iconButton(this, R.drawable.ms_close, "Fechar navegador");
        close.setOnClickListener(v -> finish());
        top.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        address = new EditText(this);
        address.setSingleLine(true);
        address.setTextColor(Ui.TEXT);
        address.setHintTextColor(Ui.MUTED);
        address.setTextSize(14);
        address.setHint("Digite uma URL");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        address.setBackground(Ui.outlined(this, Ui.CARD, 22, Ui.OUTLINE, 1));
        // Either the IME Go action or an Enter key event navigates, and returning true consumes
        // the event.
        address.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || isEnter(event)) {
                navigate(address.getText().toString()); return true;
            }
            return false;
        });
        top.addView(address, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        ImageButton go = Ui.iconButton(this, R.drawable.ms_arrow_forward, "Navegar");
        go.setOnClickListener(v -> navigate(address.getText().toString()));
        top.addView(go, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        root.addView(top, Ui.full());

        status = Ui.single(Ui.monoText(this,
                agentControlled()
                        ? "Navegador do HASi · controle automático ativo"
                        : "Navegador do HASi · você pode assumir o controle", 11, Ui.MUTED));
        status.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 5));
        root.addView(status, Ui.full());

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        root.addView(progress, Ui.full());

        web = new WebView(this);
        agent = new AgentWebViewBridge(web);
        // The bridge object is registered before configure and before any load, so it is already
        // present on the first page.
        web.addJavascriptInterface(agent.jsBridge(), AgentWebViewBridge.NAME);
        configure(web);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(toolbar(), Ui.full());
        return root;
    }

    private void configure(WebView target) {
        WebSettings s = target.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(target, true);
        target.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false lets the WebView load http and https links itself. Any other
                // scheme, such as a mailto link, is handed to an outside app through ACTION_VIEW,
                // and the WebView does not navigate.
                if (isWebUrl(uri)) return false;
                openExternal(uri); return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                address.setText(url);
                status.setText(agentControlled()
                        ? "Carregando… controle automático ativo"
                        : "Carregando… você pode assumir o controle");
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The bridge is refreshed after every finished page load; agent is null once
                // onDestroy has run.
                if (agent != null) agent.refreshQuiet();
                address.setText(url);
                // A non-empty page title takes priority over the fixed status messages.
                status.setText(view.getTitle() != null && !view.getTitle().isEmpty()
                        ? view.getTitle()
                        : agentControlled()
                        ? "Página carregada · controle automático ativo"
                        : "Página carregada · você pode assumir o controle");
            }
        });
        target.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // The bar hides at 100 and shows again for any lower value, so each new load
                // brings it back.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private View toolbar() {
        LinearLayout bar = Ui.row(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 6));
        addButton(bar, R.drawable.ms_arrow_back, "Voltar", v -> { if (web.canGoBack()) web.goBack(); });
        addButton(bar, R.drawable.ms_arrow_forward, "Avançar", v -> { if (web.canGoForward()) web.goForward(); });
        addButton(bar, R.drawable.ms_refresh, "Atualizar", v -> web.reload());
        // The label is chosen once, when the toolbar is built; a tap only gives the WebView focus
        // and shows a toast.
        TextView take = Ui.button(this, agentControlled() ? "Controle manual" : "Assumir controle", false);
        take.setTextColor(Ui.ACCENT_TEXT);
        take.setOnClickListener(v -> {
            web.requestFocus();
            Toast.makeText(this, "Você está no controle desta página.", Toast.LENGTH_SHORT).show();
        });
        bar.addView(take, new LinearLayout.LayoutParams(0, Ui.dp(this, 40), 1));
        return bar;
    }

    private void addButton(LinearLayout bar, int icon, String desc, View.OnClickListener click) {
        ImageButton button = Ui.iconButton(this, icon, desc);
        button.setOnClickListener(click);
        bar.addView(button, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 40)));
    }

    private void load(String value) {
        // A null or blank URL from the intent is ignored, and the page stays empty.
        if (value == null || value.trim().isEmpty()) return;
        navigate(value);
    }

    private void navigate(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        if (!isWebUrl(Uri.parse(url))) {
            Toast.makeText(this, "O navegador interno aceita apenas http e https.", Toast.LENGTH_SHORT).show();
            return;
        }
        address.setText(url);
        web.loadUrl(url);
    }

    private void openExternal(Uri uri) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception e) { Toast.makeText(this, "Nenhum aplicativo pode abrir este link.", Toast.LENGTH_SHORT).show(); }
    }

    private static boolean isWebUrl(Uri uri) {
        // The scheme is compared case-insensitively; a null Uri or a Uri without a scheme gives
        // false.
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean isEnter(KeyEvent event) {
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }

    @Override public void onBackPressed() {
        // Back steps through page history first and leaves the screen only when there is no
        // history.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * onResume sets current again, so if a newer browser is destroyed and this one returns to the
     * front, agentBridge points here again.
     */
    @Override protected void onResume() { super.onResume(); visible = true; current = this; }
    @Override protected void onPause() { visible = false; super.onPause(); }

    @Override protected void onDestroy() {
        unregisterReceiver(authComplete);
        // A newer browser may already be current; its permission package stays.
        if (current == this) { current = null; activePermissionPackage = null; }
        agent = null;
        // Loading is stopped and both clients are detached before destroy, so no late page
        // callback reaches address, status or progress.
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null); web.setWebViewClient(null);
            web.destroy();
        }
        super.onDestroy();
    }

    static String activePermissionPackage() { return activePermissionPackage; }

    /**
     * This is true only while some instance is between onResume and onPause and current is still
     * set.
     */
    static boolean isAgentVisible() { return visible && current != null; }

    static AgentWebViewBridge agentBridge() {
        BrowserActivity browser = current;
        // It returns null whenever the browser is not on screen, so callers must handle null.
        return isAgentVisible() && browser != null ? browser.agent : null;
    }

    private boolean agentControlled() {
        // A package made only of whitespace counts as absent, which selects the manual-control
        // wording.
        return activePermissionPackage != null && !activePermissionPackage.trim().isEmpty();
    }
}
