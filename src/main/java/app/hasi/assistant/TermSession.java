package app.hasi.assistant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A shell (or a command) running inside {@link Linux}. Java has no PTY, so the process talks
 * through pipes and this class plays the terminal's part: it echoes typed input and keeps the
 * line until Enter (backspace, ctrl-U, ctrl-C, ctrl-D act on it as a tty would), and
 * {@link Emulator} turns the output into a screen.
 */
final class TermSession {
    interface Listener {
        void onScreenChanged();
        void onTitleChanged(String title);
        void onExited(int code);
        void onBell();
    }

    /** The session the terminal screen shows, so a re-created screen reattaches to it. */
    static volatile TermSession current;
    /** The terminal's tabs, in opening order; exited sessions stay until finished. */
    static final List<TermSession> all = new CopyOnWriteArrayList<>();
    private static int opened;

    final Emulator emulator;
    volatile boolean exited;
    volatile int exitCode;

    private final Process process;
    private final OutputStream toShell;
    private final int number;
    private final StringBuilder transcript = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile String title;
    private boolean screenPosted;
    /** Input escape sequence in progress (arrow keys and the like): kept in the line, not echoed. */
    private int inEscape;

    /** A terminal tab: an interactive shell, which first runs initialCommand when given. Without
     *  a tty there is no job control, so the shell is told so (+m) instead of warning about it. */
    static TermSession start(Context ctx, int rows, int cols, String initialCommand) throws IOException {
        TermSession s = new TermSession(ctx, rows, cols, "exec /bin/sh +m -i");
        all.add(s);
        if (initialCommand != null) s.write(initialCommand + "\r");
        return s;
    }

    /** A session the app drives itself; it is not a tab. */
    static TermSession startHidden(Context ctx, int rows, int cols, String command) throws IOException {
        return new TermSession(ctx, rows, cols, command);
    }

    private TermSession(Context ctx, int rows, int cols, String command) throws IOException {
        synchronized (TermSession.class) { number = ++opened; }
        emulator = new Emulator(rows, cols);
        ProcessBuilder pb = Linux.builder(ctx, "/bin/sh", "-c", command).redirectErrorStream(true);
        pb.environment().put("LINES", Integer.toString(rows));
        pb.environment().put("COLUMNS", Integer.toString(cols));
        pb.environment().put("PS1", "\\w # ");
        process = pb.start();
        toShell = process.getOutputStream();
        new Thread(this::pump, "term-" + number).start();
    }

    private void pump() {
        char[] buf = new char[8192];
        try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            // A tty would turn each line feed into CR LF (onlcr); the pipe leaves that to us.
            for (int n; (n = in.read(buf)) > 0; ) output(new String(buf, 0, n).replace("\n", "\r\n"));
        } catch (IOException ignored) {}
        int code;
        try { code = process.waitFor(); }
        catch (InterruptedException e) { code = -1; }
        exitCode = code;
        exited = true;
        int c = code;
        main.post(() -> { Listener l = listener; if (l != null) l.onExited(c); });
    }

    /** Shows text as the program's output would be shown, and tells the listener. */
    private void output(String text) {
        synchronized (transcript) {
            transcript.append(text);
            // The tail is what readers look for; 256 KB of it is plenty.
            if (transcript.length() > 262_144) transcript.delete(0, transcript.length() - 262_144);
        }
        int[] events = emulator.append(text);
        if (events[1] > 0) main.post(() -> { Listener l = listener; if (l != null) l.onBell(); });
        if (events[0] > 0) {
            String t = emulator.title();
            title = t;
            main.post(() -> { Listener l = listener; if (l != null) l.onTitleChanged(t); });
        }
        synchronized (this) {
            if (screenPosted) return;
            screenPosted = true;
        }
        main.post(() -> {
            synchronized (this) { screenPosted = false; }
            Listener l = listener;
            if (l != null) l.onScreenChanged();
        });
    }

    String label() {
        String t = title;
        return t != null && !t.isEmpty() ? t : "sessão " + number;
    }

    void setListener(Listener l) { listener = l; }

    /** Everything the program printed (escape codes included), up to its last 256 KB. */
    String transcript() { synchronized (transcript) { return transcript.toString(); } }

    /** Pasted text is typed as is; each line break is an Enter. */
    void paste(String text) { write(text.replace("\r\n", "\r").replace('\n', '\r')); }

    /** Input as keys: printable text, Enter ("\r"), backspace, ctrl keys and escape sequences. */
    void write(String keys) {
        if (exited) return;
        StringBuilder echo = new StringBuilder(), send = new StringBuilder();
        boolean eof = false, interrupt = false;
        synchronized (line) {
            for (int i = 0; i < keys.length(); i++) {
                char c = keys.charAt(i);
                if (inEscape > 0) {
                    // ESC, then "[" or "O", then parameters up to a final letter or "~".
                    line.append(c);
                    if (inEscape == 1 && c != '[' && c != 'O') inEscape = 0;
                    else if (inEscape > 1 && (Character.isLetter(c) || c == '~')) inEscape = 0;
                    else inEscape++;
                    continue;
                }
                switch (c) {
                    case '\r': case '\n':
                        echo.append("\r\n");
                        send.append(line).append('\n');
                        line.setLength(0);
                        break;
                    case 0x7f: case '\b':
                        if (line.length() > 0) { line.setLength(line.length() - 1); echo.append("\b \b"); }
                        break;
                    case 0x15:                                  // ctrl-U
                        for (int k = 0; k < line.length(); k++) echo.append("\b \b");
                        line.setLength(0);
                        break;
                    case 0x03:                                  // ctrl-C
                        echo.append("^C\r\n");
                        line.setLength(0);
                        interrupt = true;
                        break;
                    case 0x04:                                  // ctrl-D: the line so far, or end of input
                        if (line.length() == 0) eof = true;
                        send.append(line);
                        line.setLength(0);
                        break;
                    case 0x1b:
                        line.append(c);
                        inEscape = 1;
                        break;
                    default:
                        if (c < ' ' && c != '\t') break;
                        line.append(c);
                        echo.append(c);
                }
            }
            // Still under the lock, so keys written from two threads reach the program in order.
            if (echo.length() > 0) output(echo.toString());
            if (interrupt) {
                // The shell itself stays; what it runs gets SIGINT, as ctrl-C on a tty would do.
                List<Long> pids = Linux.inside(process);
                if (!pids.isEmpty()) Linux.signal(new ArrayList<>(pids.subList(1, pids.size())), "-INT");
                if (send.length() == 0 && !eof) send.append('\n');  // a fresh prompt
            }
            try {
                if (send.length() > 0) {
                    toShell.write(send.toString().getBytes(StandardCharsets.UTF_8));
                    toShell.flush();
                }
                if (eof) toShell.close();
            } catch (IOException ignored) {}                    // the program is gone
        }
    }

    /** Ends the session and what it started; a tab leaves the list. */
    void finish() {
        all.remove(this);
        if (current == this) current = null;
        if (exited) return;
        new Thread(() -> Linux.kill(process), "term-finish").start();
    }

    void resize(int rows, int cols) { emulator.resize(rows, cols); }

    /**
     * A small terminal screen: printable text with line wrap, CR, LF, backspace, tab, cursor moves
     * (CSI A B C D G H d f), erase (CSI J K) and the window title (OSC 0/2). Colours and modes
     * are ignored. Lines that scroll off the top are kept for scrolling back.
     */
    static final class Emulator {
        private static final int HISTORY = 2000;
        private int rows, cols, row, col;
        private boolean wrapNext;
        private char[][] screen;
        private final List<String> history = new ArrayList<>();
        private final StringBuilder seq = new StringBuilder();
        private int state;                       // 0 text, 1 after ESC, 2 CSI, 3 OSC, 4 OSC after ESC
        private String title = "";

        Emulator(int rows, int cols) {
            this.rows = Math.max(1, rows);
            this.cols = Math.max(1, cols);
            screen = blank(this.rows, this.cols);
        }

        private static char[][] blank(int rows, int cols) {
            char[][] s = new char[rows][cols];
            for (char[] r : s) java.util.Arrays.fill(r, ' ');
            return s;
        }

        synchronized int rows() { return rows; }
        synchronized int cursorRow() { return row; }
        synchronized int cursorCol() { return col; }
        synchronized String title() { return title; }

        /** The visible screen, rows joined by "\n", trailing spaces dropped. */
        synchronized String screenText() {
            StringBuilder b = new StringBuilder();
            for (int r = 0; r < rows; r++) {
                if (r > 0) b.append('\n');
                b.append(trim(screen[r]));
            }
            return b.toString();
        }

        /** Scrolled-off lines, oldest first, followed by the screen's rows. */
        synchronized List<String> lines() {
            List<String> out = new ArrayList<>(history);
            for (char[] r : screen) out.add(trim(r));
            return out;
        }

        private static String trim(char[] r) {
            int end = r.length;
            while (end > 0 && r[end - 1] == ' ') end--;
            return new String(r, 0, end);
        }

        /** Keeps the text, cut or padded to the new size, and the cursor inside. */
        synchronized void resize(int newRows, int newCols) {
            newRows = Math.max(1, newRows);
            newCols = Math.max(1, newCols);
            if (newRows == rows && newCols == cols) return;
            // Rows below the cursor are dropped first; if that is not enough, top rows scroll off.
            int drop = Math.max(0, row + 1 - newRows);
            for (int r = 0; r < drop; r++) keep(screen[r]);
            char[][] s = blank(newRows, newCols);
            for (int r = drop; r < rows && r - drop < newRows; r++)
                System.arraycopy(screen[r], 0, s[r - drop], 0, Math.min(cols, newCols));
            screen = s;
            rows = newRows;
            cols = newCols;
            row -= drop;
            col = Math.min(col, cols - 1);
            wrapNext = false;
        }

        /** Feeds output; returns {title changes, bells}. */
        synchronized int[] append(String text) {
            int[] events = new int[2];
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (state) {
                    case 0: text(c, events); break;
                    case 1:
                        if (c == '[') { state = 2; seq.setLength(0); }
                        else if (c == ']') { state = 3; seq.setLength(0); }
                        else state = 0;                  // two-byte escapes: ignored
                        break;
                    case 2:
                        if (c >= 0x40 && c <= 0x7e) { state = 0; csi(c); }
                        else seq.append(c);
                        break;
                    case 3:
                        if (c == 7) { state = 0; osc(events); }
                        else if (c == 0x1b) state = 4;
                        else seq.append(c);
                        break;
                    default:                            // ESC \ ends an OSC too
                        state = 0;
                        osc(events);
                }
            }
            return events;
        }

        private void text(char c, int[] events) {
            switch (c) {
                case 0x1b: state = 1; return;
                case '\r': col = 0; wrapNext = false; return;
                case '\n': case 0x0b: case 0x0c: lineFeed(); return;
                case '\b': if (col > 0) col--; wrapNext = false; return;
                case '\t': col = Math.min(cols - 1, (col / 8 + 1) * 8); return;
                case 7: events[1]++; return;
                default:
                    if (c < ' ') return;
                    if (wrapNext) { col = 0; lineFeed(); }
                    screen[row][col] = c;
                    // The last column holds the cursor until the next character wraps it.
                    if (col == cols - 1) wrapNext = true;
                    else col++;
            }
        }

        private void lineFeed() {
            wrapNext = false;
            if (row < rows - 1) { row++; return; }
            keep(screen[0]);
            System.arraycopy(screen, 1, screen, 0, rows - 1);
            screen[rows - 1] = blank(1, cols)[0];
        }

        private void keep(char[] r) {
            history.add(trim(r));
            if (history.size() > HISTORY) history.remove(0);
        }

        private int arg(String[] a, int i, int dflt) {
            if (i >= a.length || a[i].isEmpty()) return dflt;
            try { return Integer.parseInt(a[i]); } catch (NumberFormatException e) { return dflt; }
        }

        private void csi(char f) {
            String p = seq.toString();
            if (!p.isEmpty() && (p.charAt(0) == '?' || p.charAt(0) == '>')) return;   // modes
            String[] a = p.split(";", -1);
            int n = Math.max(1, arg(a, 0, 1));
            wrapNext = false;
            switch (f) {
                case 'A': row = Math.max(0, row - n); break;
                case 'B': row = Math.min(rows - 1, row + n); break;
                case 'C': col = Math.min(cols - 1, col + n); break;
                case 'D': col = Math.max(0, col - n); break;
                case 'G': col = Math.min(cols - 1, n - 1); break;
                case 'd': row = Math.min(rows - 1, n - 1); break;
                case 'H': case 'f':
                    row = Math.min(rows - 1, Math.max(1, arg(a, 0, 1)) - 1);
                    col = Math.min(cols - 1, Math.max(1, arg(a, 1, 1)) - 1);
                    break;
                case 'J': {
                    int m = arg(a, 0, 0);
                    if (m == 0) { erase(row, col, cols); for (int r = row + 1; r < rows; r++) erase(r, 0, cols); }
                    else if (m == 1) { for (int r = 0; r < row; r++) erase(r, 0, cols); erase(row, 0, col + 1); }
                    else for (int r = 0; r < rows; r++) erase(r, 0, cols);
                    break;
                }
                case 'K': {
                    int m = arg(a, 0, 0);
                    if (m == 0) erase(row, col, cols);
                    else if (m == 1) erase(row, 0, col + 1);
                    else erase(row, 0, cols);
                    break;
                }
                default:                                // colours (m) and the rest: ignored
            }
        }

        private void erase(int r, int from, int to) {
            java.util.Arrays.fill(screen[r], from, Math.min(to, cols), ' ');
        }

        private void osc(int[] events) {
            String s = seq.toString();
            int semi = s.indexOf(';');
            if (semi > 0 && (s.startsWith("0;") || s.startsWith("2;"))) {
                title = s.substring(semi + 1);
                events[0]++;
            }
        }
    }
}
