package app.hasi.assistant;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snapshots the DOM of the page loaded in an in-app [WebView] so the agent can
 * perceive and act on it (tap links/buttons, fill fields) by element ref
 * instead of coordinates.
 *
 * Each element's `.value` is included in its [render] line, except for
 * password fields, whose value is left out of the snapshot.
 */
final class AgentWebViewBridge {

    /** Name exposed to the page JavaScript as `window.HasiAgent`. */
    static final String NAME = "HasiAgent";

    /**
     * Tags up to 150 visible elements with data-hasi-ref, counting only the ones kept, so refs run
     * 0..n-1 and match each entry's "i". click and setText look elements up by that attribute, so
     * a ref is valid only until the next snapshot renumbers the page. Password fields give neither
     * a label fallback nor a value.
     */
    private static final String SNAPSHOT = "(function(){var seen=0,out=[];var sel='button,a[href],input,select,textarea,[role=\"button\"],[role=\"link\"],[role=\"menuitem\"],[role=\"option\"],[role=\"tab\"],[role=\"checkbox\"],[role=\"radio\"],[tabindex]:not([tabindex=\"-1\"]),[onclick],[contenteditable=\"true\"]';var els=document.querySelectorAll(sel);for(var i=0;i<els.length&&seen<150;i++){var el=els[i];if(!(el.offsetWidth>0||el.offsetHeight>0||el.getClientRects().length>0))continue;var style=window.getComputedStyle(el);if(style.visibility==='hidden'||style.display==='none')continue;el.setAttribute('data-hasi-ref',String(seen));var pw=String(el.type||'').toLowerCase()==='password';var label=el.getAttribute('aria-label')||el.innerText||el.placeholder||el.alt||el.name||(pw?'':el.value)||'';label=label.replace(/[ \t\r\n]+/g,' ').trim();var rect=el.getBoundingClientRect();out.push({i:seen,tag:(el.tagName||'').toLowerCase(),type:(el.type||''),role:el.getAttribute('role')||'',text:label.slice(0,120),placeholder:el.placeholder||'',name:el.getAttribute('name')||'',value:(typeof el.value==='string'&&!pw?el.value:''),enabled:!el.disabled,checked:el.checked===true,x:Math.round(rect.left+rect.width/2),y:Math.round(rect.top+rect.height/2)});seen++;}window.HasiAgent.onSnapshot(JSON.stringify(out));})();";

    private final WebView web;
    private final JsBridge jsBridge = new JsBridge();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile JSONArray elements = new JSONArray();
    private volatile CountDownLatch pending;
    private volatile AtomicReference<JSONArray> sink;

    AgentWebViewBridge(WebView web) {
        this.web = web;
    }

    /** Register with [WebView.addJavascriptInterface], name = [NAME]. */
    JsBridge jsBridge() {
        return jsBridge;
    }

    /** Refresh the element ref table without waiting for the result. */
    void refreshQuiet() {
        // Fire-and-forget: the result still lands in the cached elements through onSnapshot.
        main.post(() -> web.evaluateJavascript(SNAPSHOT, null));
    }

    /** Current interactive elements (fresh snapshot, empty on timeout). */
    JSONArray elements() {
        JSONArray fresh = fetch();
        return fresh != null ? fresh : new JSONArray();
    }

    /** Compact text listing of the interactive elements with refs, labels and values. */
    String render() {
        JSONArray elements = elements();
        StringBuilder sb = new StringBuilder("Action space v1 · webview-dom\n");
        if (elements.length() == 0) {
            sb.append("(no interactive elements found on this page)\n");
            return sb.toString();
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.optJSONObject(i);
            if (e == null) continue;
            sb.append('[').append(e.optInt("i")).append("] ").append(e.optString("tag", "?"));
            String type = e.optString("type");
            if (!type.isEmpty()) sb.append(':').append(type);
            String text = e.optString("text");
            String placeholder = e.optString("placeholder");
            String name = e.optString("name");
            String value = e.optString("value");
            if (!text.isEmpty()) sb.append(" \"").append(clip(text)).append('"');
            if (!placeholder.isEmpty()) sb.append(" placeholder=\"").append(clip(placeholder)).append('"');
            if (!name.isEmpty()) sb.append(" name=\"").append(clip(name)).append('"');
            if (!value.isEmpty()) sb.append(" value=\"").append(clip(value)).append('"');
            if (!e.optBoolean("enabled", true)) sb.append(" (disabled)");
            if (e.optBoolean("checked")) sb.append(" (checked)");
            sb.append('\n');
        }
        return sb.toString();
    }

    /** `.value` of element [ref], or "" if it has none / can't be found. */
    String refValue(int ref) {
        JSONArray elements = snapshot();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.optJSONObject(i);
            if (el != null && el.optInt("i") == ref) return el.optString("value");
        }
        return "";
    }

    /** Human label for element [ref], or null. */
    String refLabel(int ref) {
        JSONArray elements = snapshot();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.optJSONObject(i);
            if (el != null && el.optInt("i") == ref) {
                String text = el.optString("text");
                if (!text.isEmpty()) return text;
                String placeholder = el.optString("placeholder");
                if (!placeholder.isEmpty()) return placeholder;
                String name = el.optString("name");
                if (!name.isEmpty()) return name;
                String value = el.optString("value");
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** Click element [ref]. Returns true if the script reported back before the timeout. */
    boolean click(int ref) {
        Object result = eval("var el=document.querySelector('[data-hasi-ref=\"" + ref + "\"]');if(el){el.click();}");
        return result != null;
    }

    /** Set text on element [ref] and optionally submit it (Enter for text fields). */
    boolean setText(int ref, String text, boolean submit) {
        // quote() emits an escaped, double-quoted literal, so quotes, backslashes and newlines in
        // text stay data inside the script.
        String quoted = JSONObject.quote(text == null ? "" : text);
        String js = "var el=document.querySelector('[data-hasi-ref=\"" + ref + "\"]');if(el){el.focus();"
                + "var tag=(el.tagName||'').toLowerCase();"
                + "if(tag==='select'){var opt=Array.prototype.find.call(el.options,function(o){return o.value===" + quoted
                + "||o.text===" + quoted + ";});if(opt){el.value=opt.value;}}else{el.value=" + quoted + ";}"
                + "el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));"
                + (submit ? "var ev=new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,bubbles:true});el.dispatchEvent(ev);" : "")
                + "}";
        return eval(js) != null;
    }

    /** Type [text] into the focused element (where no ref was given). */
    boolean typeFocused(String text, boolean submit) {
        String quoted = JSONObject.quote(text == null ? "" : text);
        // Does nothing when focus is on the body.
        String js = "var el=document.activeElement;if(el&&el!==document.body){el.focus();el.value=" + quoted
                + ";el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));"
                + (submit ? "el.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,bubbles:true}));" : "")
                + "}";
        return eval(js) != null;
    }

    /** Scroll the page by ~35% of the viewport: up, down, left, or right. */
    boolean scroll(String direction) {
        // ROOT locale keeps "RIGHT" lowercasing to "right" even under a Turkish locale.
        String dir = direction == null ? "" : direction.toLowerCase(Locale.ROOT);
        String delta;
        switch (dir) {
            case "up":
                // Scrolls 35% of the viewport, e.g. 800 px tall gives 280 px. innerHeight is used
                // when clientHeight is 0.
                delta = "window.scrollBy(0,-Math.round((document.documentElement.clientHeight||window.innerHeight)*0.35))";
                break;
            case "down":
                delta = "window.scrollBy(0,Math.round((document.documentElement.clientHeight||window.innerHeight)*0.35))";
                break;
            case "left":
                delta = "window.scrollBy(-Math.round((document.documentElement.clientWidth||window.innerWidth)*0.35),0)";
                break;
            case "right":
                delta = "window.scrollBy(Math.round((document.documentElement.clientWidth||window.innerWidth)*0.35),0)";
                break;
            default:
                return false;
        }
        return eval(delta) != null;
    }

    /**
     * Reuses the last non-empty snapshot so ref lookups match the refs currently tagged in the
     * page. An empty cache triggers a blocking fetch.
     */
    private JSONArray snapshot() {
        JSONArray cached = elements != null ? elements : new JSONArray();
        return cached.length() > 0 ? cached : elements();
    }

    /**
     * Blocks the caller for up to 1500 ms. It must not run on the main thread: the snapshot script
     * is posted there and could not run until the wait ends, so the call would always time out.
     */
    private JSONArray fetch() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<JSONArray> ref = new AtomicReference<>();
        // Registers this call's latch and result holder as the current waiter. onSnapshot reads
        // them under the same lock.
        synchronized (this) {
            pending = latch;
            sink = ref;
        }
        main.post(() -> web.evaluateJavascript(SNAPSHOT, null));
        try {
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            pending = null;
            sink = null;
        }
        // This is null on timeout or interrupt, and elements() turns that into an empty array.
        return ref.get();
    }

    /** The page's DOM snapshotter posts its element list back here. */
    final class JsBridge {
        private JsBridge() {}

        @JavascriptInterface
        public void onSnapshot(String json) {
            CountDownLatch latch;
            AtomicReference<JSONArray> sink;
            synchronized (AgentWebViewBridge.this) {
                latch = pending;
                sink = AgentWebViewBridge.this.sink;
            }
            // Malformed JSON caches an empty array, which makes snapshot() fetch again next time.
            JSONArray parsed = new JSONArray();
            try {
                parsed = new JSONArray(json);
            } catch (Exception e) {
                // Keep an empty array when the snapshotter returned malformed JSON.
            }
            elements = parsed;
            if (sink != null) sink.set(parsed);
            if (latch != null) latch.countDown();
        }
    }

    private String clip(String text) {
        String clean = text.replace('\n', ' ')
                .replace('"', '\'')
                .replaceAll("[ \t\r\n]+", " ")
                .trim();
        // Over 120 chars gives 117 + "..." = 120. Double quotes were swapped for single quotes so
        // they can't end a quoted field in render.
        return clean.length() > 120 ? clean.substring(0, 117) + "..." : clean;
    }

    /**
     * Evaluate a JS expression on the main thread and return its result (the
     * IIFE returns 1 on success, 0 on exception, null on no-callback/timeout).
     */
    private Object eval(String body) {
        Object[] holder = new Object[] { null };
        CountDownLatch latch = new CountDownLatch(1);
        main.post(() -> web.evaluateJavascript("(function(){try{" + body + ";return 1;}catch(e){return 0;}})()",
                result -> {
                    holder[0] = result;
                    latch.countDown();
                }));
        try {
            latch.await(800, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }
}
