package app.hasi.assistant;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Modo banco: depois que o HASi se desliga por causa de um app de banco,
// este foreground service monitora o primeiro plano. Enquanto o primeiro plano for o
// banco, fica em silêncio (notificação "modo banco ativo"); quando outro app fica
// em primeiro plano por 2 polls seguidos, mostra o aviso para reativar e encerra.
// Watchdog: timeout 30 min.
public final class BankGuardService extends Service {

    private static final long POLL_MS = 1500L;
    private static final long MAX_MS = 30L * 60_000L;

    private final Handler h = new Handler(Looper.getMainLooper());
    private long startedAt;
    private int closedPolls;
    private boolean active;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!active) {
            startedAt = System.currentTimeMillis();
            closedPolls = 0;
            if (!goForeground()) { BankGuard.showPaused(this); stopSelf(); return START_NOT_STICKY; }
            active = true;
            h.postDelayed(tick, POLL_MS);
        }
        return START_STICKY;
    }

    private boolean goForeground() {
        Notification n = BankGuard.running(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(BankGuard.ID_RUN, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(BankGuard.ID_RUN, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void finish() {
        active = false;
        h.removeCallbacks(tick);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            String fg = BankGuard.foregroundPackage(BankGuardService.this);
            if (BankGuard.isBank(BankGuardService.this, fg)) {
                closedPolls = 0; // ainda no banco: em silêncio
                h.postDelayed(this, POLL_MS);
                return;
            }
            // Sem dado de uso ou a barra do sistema não contam como "saiu do banco".
            if (fg == null || "com.android.systemui".equals(fg)) closedPolls = 0;
            else closedPolls++; // outro app, por 2 polls seguidos → avisa
            boolean timedOut = System.currentTimeMillis() - startedAt > MAX_MS;
            if (closedPolls >= 2 || timedOut) {
                BankGuard.showPaused(BankGuardService.this); // aviso: reativar
                finish();
                return;
            }
            h.postDelayed(this, POLL_MS);
        }
    };

    @Override public void onDestroy() {
        active = false;
        h.removeCallbacks(tick);
        super.onDestroy();
    }
}
