package app.hasi.assistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Streams the phone's microphone as raw 16-bit PCM over a localhost socket into the proot, so the
 * Linux side can read the user's spoken input.
 *
 * <p>A client either joins the shared capture started by {@link #startCapture} or records on its own
 * stream at the rate and channel count it asks for.
 */
final class MicServer {
    static final int PORT = 8766;

    /** Callbacks for mic permission and listening state. */
    interface Host {
        void onListening(boolean listening);

        /** A stream requested the mic but we lack RECORD_AUDIO; request it. */
        void needMicPermission();
    }

    /** Normalized loudness (0..1) of captured audio. */
    interface Levels {
        void onLevel(float level);
    }

    private static Host host;

    /** Pending-connection backlog of the server socket. */
    private static final int SOCKET_BACKLOG = 4;

    /** Per-run shared secret so only the Linux side can pull audio; written into the proot. */
    private static String token;

    /** Streams recording on their own AudioRecord; drives {@link Host#onListening}. */
    private static volatile int listenerCount;

    /** Audio of the shared capture in read order; also the lock for pullChunk and pullOff. */
    private static final ArrayList<byte[]> chunks = new ArrayList<>();
    private static int pullChunk, pullOff;   // pull(): chunk index + byte offset
    /** A streaming client has caught up with everything recorded so far. */
    static volatile boolean drained;
    /** Receiver of the live loudness level. */
    static volatile Levels levels;
    private static volatile boolean captureOn, recording;
    /** The recorder of the current shared capture; set with the list cleared, under its lock. */
    private static volatile AudioRecord capture;

    /**
     * Writes a fresh token into the proot and starts serving on localhost. Idempotent — a running
     * server is reused; only the host is replaced.
     */
    static synchronized void start(Context ctx, Host h) {
        host = h;
        if (server != null) return;            // already serving — reuse, no second bind
        try {
            // A fresh per-run secret the Linux-side client must present.
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder t = new StringBuilder();
            // 16 random bytes become 32 hex characters.
            for (byte x : b) t.append(String.format("%02x", x));
            token = t.toString();
            File tok = new File(Linux.root(ctx), "root/.hasi/mic-token");
            // This creates the .hasi directory if the proot does not have it yet.
            tok.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(tok)) {
                os.write((token + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Loopback only: reachable from the proot, not from the network.
            server = new ServerSocket(PORT, SOCKET_BACKLOG,
                    InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) { server = null; return; }
        Context app = ctx.getApplicationContext();
        // The loop is bound to this socket, so it ends when stop() closes it, even if a later
        // start() binds a new one.
        final ServerSocket srv = server;
        Thread accept = new Thread(() -> {
            while (!srv.isClosed()) {
                try {
                    Socket s = srv.accept();
                    // Each client gets its own thread, so one long stream never blocks accepting
                    // others.
                    new Thread(() -> serve(app, s), "mic-client").start();
                } catch (IOException e) { break; }   // socket closed by stop()
            }
        }, "mic-server");
        accept.setDaemon(true);
        accept.start();
    }

    private static ServerSocket server;

    /** Closes the socket to refuse new clients; live streams end once they see the server gone. */
    static synchronized void stop() {
        // Clearing the host stops permission and listening callbacks after stop.
        host = null;
        if (server != null) {
            try { server.close(); } catch (IOException ignored) { }
            server = null;
        }
    }

    /**
     * Starts one shared 16 kHz mono capture that joining streams and {@link #pull} read. Refuses
     * (false) without permission or without a working mic.
     */
    static boolean startCapture(Context ctx) {
        endCapture();   // one capture at a time — a new one replaces the last
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false;
        int buf = AudioRecord.getMinBufferSize(WHISPER_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord rec;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, WHISPER_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, WHISPER_RATE));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) { rec.release(); return false; }
            rec.startRecording();
        } catch (Exception e) { return false; }   // no mic — fail cleanly
        synchronized (chunks) { chunks.clear(); pullOff = 0; pullChunk = 0; capture = rec; }   // pull() reads this capture from the start
        drained = false;
        captureOn = true;
        recording = true;
        new Thread(() -> {
            // 1280 bytes is 640 samples, which is 40 ms at 16 kHz mono 16-bit.
            byte[] readBuffer = new byte[1280];   // 40 ms chunks
            while (recording) {
                int n = rec.read(readBuffer, 0, readBuffer.length);
                if (n < 0) break;
                if (n == 0) continue;
                byte[] copy = Arrays.copyOf(readBuffer, n);
                // The copy is needed because readBuffer is reused on the next read, and the list keeps
                // each chunk. A recorder that a newer capture has replaced stops here, even when it
                // saw `recording` set again by that capture.
                synchronized (chunks) { if (capture != rec) break; chunks.add(copy); chunks.notifyAll(); }
                Levels l = levels;
                if (l != null) l.onLevel(loudness(copy, n));
            }
            // This is also reached on a read error, so recording() then reports the capture as
            // over; a replaced recorder leaves the flag to the newer capture.
            synchronized (chunks) { if (capture == rec) recording = false; }
            try { rec.stop(); } catch (Exception ignored) { }
            rec.release();
            // This wakes streams blocked in wait so they can switch to silence or exit.
            synchronized (chunks) { chunks.notifyAll(); }   // wake waiting streams so they can end
        }, "mic-capture").start();
        return true;
    }

    /** Returns up to n bytes of captured audio not yet pulled; shorter when fewer are buffered. */
    static byte[] pull(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(n);
        synchronized (chunks) {
            while (out.size() < n && pullChunk < chunks.size()) {
                byte[] c = chunks.get(pullChunk);
                int take = Math.min(c.length - pullOff, n - out.size());
                out.write(c, pullOff, take);
                pullOff += take;
                // The offset is kept within a partly read chunk, so the next pull resumes
                // mid-chunk.
                if (pullOff == c.length) { pullChunk++; pullOff = 0; }
            }
        }
        return out.toByteArray();
    }

    /**
     * The capture is still recording; {@link #pull} returning short then means "no audio yet", not
     * "the capture is over".
     */
    static boolean recording() { return recording; }

    /** Ends the current capture but keeps its remaining audio for {@link #pull} to drain. */
    static void stopCapture() { recording = false; }

    /** Ends the capture and drops its audio, waking any waiting streams. */
    static void endCapture() {
        recording = false;
        captureOn = false;   // a held connection stops streaming when this ends
        synchronized (chunks) { chunks.clear(); pullOff = 0; pullChunk = 0; chunks.notifyAll(); }
    }

    /** Streams the shared capture to the client; sends silence once it has caught up and recording stopped. */
    private static void streamCapture(OutputStream out) throws IOException, InterruptedException {
        int next = 0;
        byte[] silence = new byte[1280];   // 40 ms of quiet
        AudioRecord joined = capture;
        while (server != null && captureOn) {
            byte[] c = null;
            synchronized (chunks) {
                // A newer capture has replaced the one this stream joined: its cursor doesn't
                // fit the new list, so the stream ends as it does when the capture ends.
                if (capture != joined) break;
                // Each stream keeps its own cursor, separate from pull's, so a joining client gets
                // the whole capture from its first chunk. Pulling and streaming never take audio
                // from each other.
                if (next < chunks.size()) c = chunks.get(next++);
                else if (recording) {   // more audio is coming — wait for it
                    // The timed wait makes the loop recheck server and captureOn every 200 ms even
                    // if no notify arrives.
                    chunks.wait(200);
                    continue;
                }
            }
            // Writing happens outside the lock, so a slow client never holds up the capture thread
            // adding chunks.
            if (c != null) out.write(c);
            else { drained = true; out.write(silence); Thread.sleep(40); }
        }
    }

    private static void serve(Context ctx, Socket sock) {
        AudioRecord rec = null;
        boolean listened = false;
        try (Socket s = sock) {
            s.setTcpNoDelay(true);
            // Handshake: "token [rate] [channels]". The token gates who can pull audio; omit rate and
            // channels to join the shared capture (16 kHz mono).
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            // A null line (client closed before sending) gives an empty array and is rejected
            // below.
            String[] tk = line == null ? new String[0] : line.trim().split("\\s+");
            if (tk.length < 1 || !tk[0].equals(token)) return;   // not authorised
            // The rate is used as given, and a non-numeric value ends the connection through the
            // catch.
            int rate = tk.length > 1 ? Integer.parseInt(tk[1]) : WHISPER_RATE;   // sample rate to capture at
            // Any channel value other than "2" means mono.
            int channels = (tk.length > 2 && "2".equals(tk[2])) ? 2 : 1;
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Host h = host;
                if (h != null) h.needMicPermission();
                return;
            }
            // The shared capture is 16 kHz mono — join it only when that's exactly what the client
            // asked; anything else records on its own stream.
            if (captureOn && rate == WHISPER_RATE && channels == 1) {
                streamCapture(s.getOutputStream());
                return;
            }
            // Capture at the client's requested rate and channels from the VOICE_RECOGNITION source.
            int ch = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int buf = AudioRecord.getMinBufferSize(rate, ch, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, ch,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, rate));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) return;
            rec.startRecording();
            listening(1);
            listened = true;

            OutputStream out = s.getOutputStream();
            // 3200 bytes is 100 ms at 16 kHz mono.
            byte[] data = new byte[Math.max(buf, 3200)];   // at least 3200 bytes per read
            // The loop ends on the next read after stop() nulls the server.
            while (server != null) {
                int n = rec.read(data, 0, data.length);
                if (n < 0) break;
                if (n == 0) continue;
                out.write(data, 0, n);
                Levels l = levels;
                if (l != null) l.onLevel(loudness(data, n));
            }
        } catch (Exception ignored) {
            // Client gone, bad handshake or no mic — just stop streaming.
        } finally {
            if (rec != null) {
                try { rec.stop(); } catch (Exception ignored) { }
                rec.release();
                // This decrements only if this stream counted itself, keeping listenerCount
                // balanced.
                if (listened) listening(-1);
            }
        }
    }

    static final int WHISPER_RATE = 16_000;

    /** Loudness of a 16-bit PCM buffer as a normalized bar height (0..1). */
    static float loudness(byte[] buf, int n) {
        double sumSq = 0;
        // With an odd n, the trailing byte is ignored.
        int samples = n / 2;
        for (int i = 0; i + 1 < n; i += 2) {
            // Little-endian sample: the low byte is masked with 0xFF so it is not sign-extended,
            // while the high byte keeps its sign. For example, bytes 0x00, 0x80 give -32768.
            short s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            sumSq += (double) s * s;
        }
        if (samples == 0 || sumSq == 0) return 0f;
        double db = 20.0 * Math.log10(Math.sqrt(sumSq / samples) / 32768.0);   // dB FS (≤0)
        // For example, an RMS level of -30 dB maps to (−30 + 50) / 40 = 0.5. Anything quieter than
        // −50 dB gives 0, and anything louder than −10 dB gives 1.
        return (float) Math.max(0, Math.min(1, (db + 50.0) / 40.0));   // map −50..−10 dB → 0..1
    }

    private static synchronized void listening(int delta) {
        boolean was = listenerCount > 0;
        listenerCount += delta;
        boolean now = listenerCount > 0;
        Host h = host;
        // The host hears only the 0↔1 transitions, not every stream joining or leaving.
        if (h != null && was != now) h.onListening(now);
    }
}
