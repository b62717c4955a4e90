package app.hasi.assistant;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The app's own Alpine Linux: a rootfs under the files dir, entered through proot. proot is the
 * app's native library {@code libproot.so}; a build without it (a desktop JVM) uses the
 * {@code proot} on PATH.
 */
final class Linux {
    private Linux() {}

    /** Progress of an install, as a line the user can read. */
    interface Progress { void on(String detail); }

    /** Only a path under the files dir: it never throws nor waits. */
    static File root(Context ctx) { return new File(ctx.getFilesDir(), "linux"); }

    /** Written last, once the whole rootfs is in place. */
    private static File mark(Context ctx) { return new File(root(ctx), ".hasi-installed"); }

    static boolean installed(Context ctx) { return mark(ctx).isFile(); }

    /** Runs {@code /bin/sh -c sh} inside with stdin closed and stderr merged, and returns the
     *  output whatever the exit code; a command still running after {@code seconds} is killed
     *  and throws. */
    static String exec(Context ctx, String sh, int seconds) throws IOException {
        Process p = builder(ctx, "/bin/sh", "-c", sh).redirectErrorStream(true).start();
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) { copy(in, out, -1); }
            catch (IOException ignored) {}
        }, "linux-exec");
        reader.start();
        try {
            if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
                kill(p);
                throw new IOException("o comando no Linux passou de " + seconds + " s");
            }
            reader.join(2000);
        } catch (InterruptedException e) {
            kill(p);
            Thread.currentThread().interrupt();
            throw new IOException("interrompido");
        }
        synchronized (out) { return out.toString("UTF-8"); }
    }

    /** A process inside Linux, started in /root with HOME=/root. proot shares the app's network,
     *  so loopback servers of the app (MicServer, McpServer) are reachable from inside. */
    static ProcessBuilder builder(Context ctx, String... argv) {
        String libs = ctx.getApplicationInfo().nativeLibraryDir;
        File lib = new File(libs == null ? "/nonexistent" : libs, "libproot.so");
        File tmp = new File(ctx.getCacheDir(), "proot");
        tmp.mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add(lib.isFile() ? lib.getPath() : "proot");
        for (String a : new String[]{"-0", "-r", root(ctx).getPath(), "-w", "/root",
                "-b", "/dev", "-b", "/proc", "-b", "/sys"}) cmd.add(a);
        for (String a : argv) cmd.add(a);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Map<String, String> env = pb.environment();
        env.clear();
        env.put("HOME", "/root");
        env.put("USER", "root");
        env.put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        env.put("TERM", "xterm-256color");
        env.put("LANG", "C.UTF-8");
        env.put("TMPDIR", "/tmp");
        env.put("PROOT_TMP_DIR", tmp.getPath());
        if (lib.isFile()) {
            // The app's proot finds its libraries and its loader among the app's native libraries.
            env.put("LD_LIBRARY_PATH", libs);
            File loader = new File(libs, "libproot-loader.so");
            if (loader.isFile()) env.put("PROOT_LOADER", loader.getPath());
        }
        return pb.directory(ctx.getCacheDir());
    }

    /** Kills what runs inside, then proot. Killing proot alone would leave its tracees running
     *  untraced, so they are killed first; proot then exits by itself. */
    static void kill(Process p) {
        for (int round = 0; round < 3 && p.isAlive(); round++) {
            if (!signal(inside(p), "-KILL")) break;
            try { if (p.waitFor(1, TimeUnit.SECONDS)) return; }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        p.destroyForcibly();
    }

    /** The processes proot runs, found in /proc, parents before children: the first is the
     *  command proot started. Empty when the pid can't be had. */
    static List<Long> inside(Process p) {
        List<Long> out = new ArrayList<>();
        long pid;
        try { pid = p.pid(); }
        catch (Throwable e) {                         // Android's Process keeps it in a field
            try {
                java.lang.reflect.Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = ((Number) f.get(p)).longValue();
            } catch (Exception e2) { return out; }
        }
        Map<Long, List<Long>> kids = new HashMap<>();
        File[] procs = new File("/proc").listFiles();
        if (procs != null) for (File f : procs) {
            if (!f.getName().matches("\\d+")) continue;
            try {
                String stat = new String(Files.readAllBytes(new File(f, "stat").toPath()),
                        StandardCharsets.UTF_8);
                // After the ")" that ends the command name come the state, then the parent.
                String[] rest = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                kids.computeIfAbsent(Long.parseLong(rest[1]), k -> new ArrayList<>())
                        .add(Long.parseLong(f.getName()));
            } catch (Exception ignored) {}            // gone meanwhile
        }
        List<Long> todo = new ArrayList<>(kids.getOrDefault(pid, new ArrayList<>()));
        while (!todo.isEmpty()) {
            long k = todo.remove(0);
            out.add(k);
            todo.addAll(0, kids.getOrDefault(k, new ArrayList<>()));
        }
        return out;
    }

    /** Sends a signal (such as "-INT") to pids; false when there were none. */
    static boolean signal(List<Long> pids, String sig) {
        if (pids.isEmpty()) return false;
        List<String> cmd = new ArrayList<>();
        cmd.add("kill");
        cmd.add(sig);
        for (long k : pids) cmd.add(Long.toString(k));
        try { new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS); }
        catch (Exception ignored) {}
        return true;
    }

    /**
     * Downloads the rootfs from the control plane and unpacks it into a side folder, then moves it
     * under {@link #root} (keeping what the app already wrote there, such as root/.hasi) and only
     * then marks it installed, so an interrupted install leaves Linux not installed.
     */
    static synchronized void install(Context ctx, Progress progress) throws IOException {
        if (installed(ctx)) return;
        File tmp = new File(root(ctx).getParentFile(), "linux.partial");
        delete(tmp);
        String base = ctx.getString(R.string.hasi_control_plane_url).trim().replaceAll("/+$", "");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/linux/rootfs.tar.gz").openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        try {
            int code;
            try { code = c.getResponseCode(); }
            catch (IOException e) { throw new IOException("sem conexão com o servidor do HASi", e); }
            if (code != 200) throw new IOException("o download do Linux respondeu " + code);
            long total = c.getContentLengthLong();
            progress.on("Baixando o Linux do HASi…");
            try (InputStream in = new GZIPInputStream(new BufferedInputStream(
                    new Counting(c.getInputStream(), total, progress)))) {
                untar(in, tmp.toPath());
            } catch (IOException e) {
                throw new IOException("o download do Linux foi interrompido", e);
            }
            if (!Files.exists(tmp.toPath().resolve("bin/sh"), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("o Linux baixado está incompleto");
            progress.on("Preparando o Linux do HASi…");
            File root = root(ctx);
            root.getParentFile().mkdirs();
            moveInto(tmp.toPath(), root.toPath());
            new FileOutputStream(mark(ctx)).close();
        } finally {
            c.disconnect();
            delete(tmp);                                    // what a failed try left
        }
    }

    /** Reports the download in whole percents. */
    private static final class Counting extends java.io.FilterInputStream {
        final long total; final Progress progress; long read; int shown = -1;
        Counting(InputStream in, long total, Progress progress) {
            super(in); this.total = total; this.progress = progress;
        }
        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0 && total > 0) {
                read += n;
                int pct = (int) (read * 100 / total);
                if (pct != shown) { shown = pct; progress.on("Baixando o Linux do HASi… " + pct + "%"); }
            }
            return n;
        }
    }

    /** A small ustar/GNU tar reader: files, directories, symlinks (hard links become copies,
     *  which Android's app storage refuses), modes, long names. The archive must reach its end
     *  blocks, so a cut download fails instead of leaving half a tree. */
    private static void untar(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest);
        byte[] h = new byte[512];
        String longName = null, longLink = null;
        List<Object[]> dirModes = new ArrayList<>();
        while (true) {
            readFully(in, h);
            if (isZero(h)) break;                               // end of archive
            String name = str(h, 0, 100), link = str(h, 157, 100);
            if ("ustar".equals(str(h, 257, 5)) && h[345] != 0) name = str(h, 345, 155) + "/" + name;
            int mode = (int) octal(h, 100, 8);
            long size = octal(h, 124, 12);
            char type = (char) h[156];
            if (type == 'L' || type == 'K' || type == 'x') {
                String text = new String(readBytes(in, size), StandardCharsets.UTF_8);
                if (type == 'L') longName = text.replace("\0", "");
                else if (type == 'K') longLink = text.replace("\0", "");
                else for (String rec : text.split("\n")) {   // pax: "len key=value"
                    int sp = rec.indexOf(' '), eq = rec.indexOf('=');
                    if (sp < 0 || eq < sp) continue;
                    String key = rec.substring(sp + 1, eq), val = rec.substring(eq + 1);
                    if (key.equals("path")) longName = val;
                    else if (key.equals("linkpath")) longLink = val;
                }
                continue;
            }
            if (longName != null) { name = longName; longName = null; }
            if (longLink != null) { link = longLink; longLink = null; }
            Path to = inside(dest, name);
            if (to == null) { skip(in, size); continue; }      // "." itself or an unsafe path
            if (type == '5') {
                Files.createDirectories(to);
                dirModes.add(new Object[]{to, mode});
                continue;
            }
            Files.createDirectories(to.getParent());
            Files.deleteIfExists(to);
            if (type == '2') {
                Files.createSymbolicLink(to, Paths.get(link));
            } else if (type == '1') {
                Path from = inside(dest, link);
                if (from == null) throw new IOException("link inválido no Linux: " + link);
                Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
            } else if (type == '0' || type == 0 || type == '7') {
                try (OutputStream out = new FileOutputStream(to.toFile())) { copy(in, out, size); }
                skip(in, (512 - size % 512) % 512);
                Files.setPosixFilePermissions(to, perms(mode | 0600));
                continue;
            } else {
                skip(in, size);                                 // devices, fifos: not needed
                continue;
            }
            skip(in, (512 - size % 512) % 512);
        }
        // Set last, so a read-only directory still took its contents.
        for (Object[] d : dirModes) Files.setPosixFilePermissions((Path) d[0], perms((int) d[1] | 0700));
    }

    private static Path inside(Path dest, String name) {
        Path p = dest;
        for (String part : name.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            p = p.resolve(part);
        }
        return p.equals(dest) ? null : p;
    }

    private static Set<PosixFilePermission> perms(int mode) {
        Set<PosixFilePermission> s = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();  // OWNER_READ ... OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) if ((mode & (0400 >> i)) != 0) s.add(all[i]);
        return s;
    }

    /** Moves src's entries into dst, merging directories both have. */
    private static void moveInto(Path src, Path dst) throws IOException {
        if (!Files.isDirectory(dst, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(dst);
            Files.move(src, dst);
            return;
        }
        try (java.util.stream.Stream<Path> list = Files.list(src)) {
            for (Path p : (Iterable<Path>) list::iterator) {
                Path to = dst.resolve(p.getFileName().toString());
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) moveInto(p, to);
                else { delete(to.toFile()); Files.move(p, to); }
            }
        }
    }

    private static void delete(File f) {
        File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /** Copies {@code limit} bytes (all when -1); the lock lets exec read its output while a
     *  stuck reader may still write. */
    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buf = new byte[65536];
        long left = limit >= 0 ? limit : Long.MAX_VALUE;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) {
                if (limit >= 0) throw new EOFException("o Linux baixado terminou no meio");
                return;
            }
            synchronized (out) { out.write(buf, 0, n); }
            left -= n;
        }
    }

    private static byte[] readBytes(InputStream in, long size) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        copy(in, b, size);
        skip(in, (512 - size % 512) % 512);
        return b.toByteArray();
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        for (int off = 0; off < b.length; ) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new EOFException("o Linux baixado terminou no meio");
            off += n;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        byte[] b = new byte[(int) Math.min(n, 65536)];
        while (n > 0) { int k = in.read(b, 0, (int) Math.min(b.length, n)); if (k < 0) throw new EOFException("o Linux baixado terminou no meio"); n -= k; }
    }

    private static boolean isZero(byte[] b) { for (byte x : b) if (x != 0) return false; return true; }

    private static String str(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    private static long octal(byte[] b, int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) {
            if (b[i] >= '0' && b[i] <= '7') v = v * 8 + (b[i] - '0');
            else if (v > 0 || (b[i] != ' ' && b[i] != 0)) break;
        }
        return v;
    }
}
