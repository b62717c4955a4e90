package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the Alpine rootfs download the control plane serves: Debian's static busybox as
 * /bin/busybox with a symlink per applet (`busybox --list-full`), the usual empty folders, and the
 * files under stubs/linux (the folder given by the system property `stubs.linux`, else
 * `stubs/linux` under the working dir), as a tar.gz. Scripts (files starting with "#!") are
 * executable; README.md at the top of stubs/linux is left out.
 */
public final class Rootfs {
    private Rootfs() {}

    private static byte[] cached;

    public static synchronized byte[] tarGz() throws IOException {
        if (cached != null) return cached;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(bytes)) {
            for (String d : new String[]{"bin", "sbin", "usr/bin", "usr/sbin", "usr/local/bin",
                    "usr/local/lib", "etc", "root", "tmp", "dev", "proc", "sys", "var/tmp"})
                entry(gz, d + "/", '5', d.endsWith("tmp") ? 0777 : 0755, null, null);
            entry(gz, "bin/busybox", '0', 0755, Files.readAllBytes(Paths.get("/bin/busybox")), null);
            Process p = new ProcessBuilder("/bin/busybox", "--list-full").start();
            String list = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            for (String applet : list.split("\n")) {
                applet = applet.trim();
                if (applet.isEmpty() || applet.equals("bin/busybox") || applet.endsWith("linuxrc")) continue;
                entry(gz, applet, '2', 0777, null, "/bin/busybox");
            }
            Path overlay = Paths.get(System.getProperty("stubs.linux", "stubs/linux"));
            List<Path> files;
            try (Stream<Path> walk = Files.walk(overlay)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path f : files) {
                String name = overlay.relativize(f).toString().replace(File.separatorChar, '/');
                if (name.equals("README.md")) continue;
                byte[] data = Files.readAllBytes(f);
                boolean script = data.length > 1 && data[0] == '#' && data[1] == '!';
                entry(gz, name, '0', script ? 0755 : 0644, data, null);
            }
            gz.write(new byte[1024]);                       // end of archive
        }
        cached = bytes.toByteArray();
        return cached;
    }

    /** One ustar header (name split into prefix/name past 100 bytes) and its data. */
    private static void entry(OutputStream out, String name, char type, int mode, byte[] data,
                              String link) throws IOException {
        byte[] h = new byte[512];
        String prefix = "";
        if (name.length() > 100) {
            int cut = name.lastIndexOf('/', 154);
            prefix = name.substring(0, cut);
            name = name.substring(cut + 1);
        }
        int size = data == null ? 0 : data.length;
        put(h, 0, name);
        put(h, 100, String.format("%07o", mode));
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", size));
        put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        put(h, 148, "        ");
        h[156] = (byte) type;
        if (link != null) put(h, 157, link);
        put(h, 257, "ustar");
        put(h, 263, "00");
        put(h, 345, prefix);
        int sum = 0;
        for (byte b : h) sum += b & 0xff;
        put(h, 148, String.format("%06o", sum));
        h[154] = 0;
        h[155] = ' ';
        out.write(h);
        if (size > 0) {
            out.write(data);
            out.write(new byte[(512 - size % 512) % 512]);
        }
    }

    private static void put(byte[] h, int off, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, off, b.length);
    }
}
