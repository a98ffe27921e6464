/*
 * Runs a VPN service that starts a bundled native core as a child process, listening as an HTTP
 * proxy on loopback port 8080. Once that port accepts connections, the service establishes a TUN
 * interface and hands it to TunnelEngine, which forwards the captured traffic through the local
 * proxy. CONNECT and STOP intents arrive in onStartCommand, and the slow work runs on background
 * threads. The component fields are set and cleared under stateLock, and teardown always stops the
 * engine, then the TUN, then the process. Static status fields plus an in-package broadcast report
 * state to the UI, and progress goes to AppLog.
 */
package com.zentenor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tech.valtetro.freeproxy.data.model.DnsMode;
import tech.valtetro.freeproxy.data.model.ProxyProfile;
import tech.valtetro.freeproxy.data.model.ProxyType;
import tech.valtetro.freeproxy.vpn.TunnelEngine;
import tech.valtetro.freeproxy.vpn.proxy.SocketProtector;

public class DragonService extends VpnService {
    public static final String ACTION_CONNECT = "com.zentenor.client.CONNECT";
    public static final String ACTION_STOP = "com.zentenor.client.STOP";
    public static final String ACTION_STATE = "com.zentenor.client.STATE";
    public static final String EXTRA_ACTIVE = "active";
    public static final String EXTRA_STATUS = "status";

    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_CHUNK_MAX = "chunkMax";
    public static final String EXTRA_CHUNK_MIN = "chunkMin";
    public static final String EXTRA_BATCH_MAX = "batchMax";
    public static final String EXTRA_BATCH_MIN = "batchMin";
    public static final String EXTRA_RECONNECT = "reconnect";
    public static final String EXTRA_TIMEOUT = "timeout";
    public static final String EXTRA_WIRE = "wire"; // "b", "x" or "auto"

    private static final String CHANNEL_ID = "zentenor-lite";
    private static final int NOTIFICATION_ID = 53;
    private static final int LOCAL_PROXY_PORT = 8080;
    private static final int TUN_MTU = 1400;
    private static final int BATCH_LIMIT = 256;

    /**
     * These are static so the UI can read them through isActive and currentStatus without binding.
     * appActive stays true while CONNECTING and STOPPING, too.
     */
    private static volatile String appStatus = "DISCONNECTED";
    private static volatile boolean appActive;

    private final Object stateLock = new Object();
    private volatile Process coreProcess;
    private volatile ParcelFileDescriptor tunFd;
    private volatile TunnelEngine tunnelEngine;
    private volatile boolean connected;
    /**
     * Guards stopEverythingLocked against re-entry. The core watcher also reads it to tell an
     * expected exit from a crash.
     */
    private volatile boolean stopping;
    /**
     * Set by STOP so a start thread that is still running aborts at one of its two cancel checks.
     */
    private volatile boolean cancelRequested;
    /** Static, as a start thread that a STOP cancelled may outlive the service instance. */
    private static volatile Thread startThread;

    public static boolean isActive() {
        return appActive;
    }

    public static String currentStatus() {
        return appStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // This is set before the stop thread starts, so a concurrent startEverything sees the
            // cancel even if it wins the race for stateLock.
            cancelRequested = true;
            publishState("STOPPING", true);
            new Thread(() -> stopEverything("Stopped"), "zentenor-stop").start();
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT.equals(action)) {
            synchronized (stateLock) {
                // A duplicate CONNECT while running or starting only republishes the current
                // state. It never launches a second core.
                if (appActive || connected || coreProcess != null || tunnelEngine != null) {
                    publishState(connected ? "CONNECTED" : "CONNECTING", true);
                    return START_STICKY;
                }
                // A start that a STOP cancelled is still winding down, so this CONNECT is dropped:
                // clearing its cancel flag would let it run on beside a second core.
                if (startThread != null && startThread.isAlive()) {
                    return START_NOT_STICKY;
                }
                cancelRequested = false;
                publishState("CONNECTING", true);
            }
            // The service is promoted to the foreground here, before the slow startup work on the
            // worker thread begins.
            startForeground(NOTIFICATION_ID, buildNotification("Starting..."));
            // The worker gets its own copy of the intent, so its extras are read from that copy.
            Intent copy = new Intent(intent);
            startThread = new Thread(() -> startEverything(copy), "zentenor-start");
            startThread.start();
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void startEverything(Intent intent) {
        synchronized (stateLock) {
            stopping = false;
        }

        String server = intent.getStringExtra(EXTRA_SERVER);
        int serverPort = intent.getIntExtra(EXTRA_PORT, 53);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        String wire = intent.getStringExtra(EXTRA_WIRE);
        int chunkMax = intent.getIntExtra(EXTRA_CHUNK_MAX, 1048576);
        int chunkMin = intent.getIntExtra(EXTRA_CHUNK_MIN, 32);
        int batchMax = intent.getIntExtra(EXTRA_BATCH_MAX, 1);
        int batchMin = intent.getIntExtra(EXTRA_BATCH_MIN, 1);
        int reconnect = intent.getIntExtra(EXTRA_RECONNECT, 1);
        int timeout = intent.getIntExtra(EXTRA_TIMEOUT, 2);

        if (server == null || server.trim().isEmpty()) {
            failStart("Server is required");
            return;
        }

        server = server.trim();
        if (token == null) {
            token = "";
        }
        if (wire == null || (!wire.equals("b") && !wire.equals("x"))) {
            wire = "auto";
        }
        // Clamping examples: chunkMax 0 becomes 32. chunkMin 64 with chunkMax 32 becomes 32.
        // batchMax 1000 becomes 256 (BATCH_LIMIT). batchMin 0 becomes 1.
        chunkMax = Math.max(32, Math.min(1048576, chunkMax));
        chunkMin = Math.max(32, Math.min(chunkMax, chunkMin));
        batchMax = Math.max(1, Math.min(BATCH_LIMIT, batchMax));
        batchMin = Math.max(1, Math.min(batchMax, batchMin));
        reconnect = Math.max(0, reconnect);
        timeout = Math.max(1, timeout);

        try {
            AppLog.append("Starting ZenteNor → " + server + ":" + serverPort);
            AppLog.append(describeBatch(batchMin, batchMax));
            AppLog.append(describeWire(wire));

            Process process = startDragonCore(
                    server, serverPort, token, chunkMax, chunkMin, batchMax, batchMin, wire,
                    reconnect, timeout);
            synchronized (stateLock) {
                coreProcess = process;
            }

            // The log reader must start before the wait, because stdout (with stderr merged) has
            // to be drained while the core starts up.
            startCoreLogReader(process);
            waitForLocalProxy(process);

            // This is the first cancel check. A STOP that arrived while the proxy was starting
            // aborts here, and the InterruptedException path tears down the core.
            if (cancelRequested) {
                throw new InterruptedException("Stop requested");
            }

            AppLog.append("Local ZenteNor proxy ready on 127.0.0.1:" + LOCAL_PROXY_PORT);
            ParcelFileDescriptor tun = establishVpn();
            if (tun == null) {
                throw new IllegalStateException("Android refused to establish the VPN interface");
            }

            // Lets TunnelEngine exclude its own outbound sockets from the VPN through
            // VpnService.protect, so they are not routed back into the tunnel.
            SocketProtector protector = new SocketProtector() {
                @Override
                public boolean protect(Socket socket) {
                    return DragonService.this.protect(socket);
                }

                @Override
                public boolean protect(DatagramSocket socket) {
                    return DragonService.this.protect(socket);
                }
            };

            // The engine forwards TUN traffic to the local core as an HTTP proxy, with DNS mode
            // PROXY. The last two constructor arguments are passed as null.
            TunnelEngine engine = new TunnelEngine(
                    tun,
                    new ProxyProfile(ProxyType.HTTP, DnsMode.PROXY, false),
                    new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), LOCAL_PROXY_PORT),
                    TUN_MTU,
                    protector,
                    null,
                    null
            );

            synchronized (stateLock) {
                // This second cancel check runs under the lock. The TUN is closed here because it
                // is not yet stored in tunFd, so cleanupComponentsLocked would not find it.
                if (cancelRequested) {
                    try {
                        tun.close();
                    } catch (Throwable ignored) {
                    }
                    throw new InterruptedException("Stop requested");
                }
                tunFd = tun;
                tunnelEngine = engine;
                connected = true;
                // The engine starts and CONNECTED is published still under the lock, so a
                // concurrent stop either cancels above or finds the engine running.
                engine.start();

                publishState("CONNECTED", true);
                updateNotification("Connected");
                AppLog.append("VPN connected");
                AppLog.append("DNS: forced through 1.1.1.1 over ZenteNor");
                AppLog.append("IPv6: captured and blocked to prevent bypass");
            }
        } catch (InterruptedException e) {
            // The interrupt is restored after the teardown, so the core still gets its graceful
            // exit window.
            stopEverything(null);
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : t.toString();
            failStart(msg);
        }
    }

    /**
     * Launches the core from the app's native library directory. The chunk size starts at
     * chunkMax, the maximum, and may shrink toward chunkMin. batchMax and batchMin become the
     * concurrency bounds, and a timeout of 2 is passed as "2s". The token flag is left out
     * entirely when the token is empty.
     */
    private Process startDragonCore(
            String server,
            int port,
            String token,
            int chunkMax,
            int chunkMin,
            int batchMax,
            int batchMin,
            String wire,
            int reconnect,
            int timeout
    ) throws Exception {
        File core = new File(getApplicationInfo().nativeLibraryDir, "libdragontcp_client.so");
        if (!core.exists()) {
            throw new IllegalStateException("Embedded ZenteNor core is missing");
        }

        List<String> argv = new ArrayList<>();
        argv.add(core.getAbsolutePath());
        argv.add("--listen-host"); argv.add("127.0.0.1");
        argv.add("--listen-port"); argv.add(Integer.toString(LOCAL_PROXY_PORT));
        argv.add("--server-host"); argv.add(server);
        argv.add("--server-port"); argv.add(Integer.toString(port));
        if (!token.isEmpty()) { argv.add("--token"); argv.add(token); }
        argv.add("--transport"); argv.add("chunk");
        argv.add("--chunk-start"); argv.add(Integer.toString(chunkMax));
        argv.add("--chunk-min"); argv.add(Integer.toString(chunkMin));
        argv.add("--chunk-max"); argv.add(Integer.toString(chunkMax));
        argv.add("--chunk-pollers"); argv.add("1");
        argv.add("--wire"); argv.add(wire);
        argv.add("--chunk-concurrency"); argv.add(Integer.toString(batchMax));
        argv.add("--chunk-concurrency-min"); argv.add(Integer.toString(batchMin));
        argv.add("--chunk-reconnect-every"); argv.add(Integer.toString(reconnect));
        argv.add("--chunk-timeout"); argv.add(timeout + "s");
        argv.add("--chunk-grow-after"); argv.add("16");
        argv.add("--chunk-adapt-log=true");

        ProcessBuilder pb = new ProcessBuilder(argv);
        // Merging stderr into stdout lets the single reader thread drain both streams, so the
        // child is not blocked by a full pipe.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * Examples: (1,1) gives "fixed at 1", (4,4) gives "pinned at 4", and (1,8) gives "adaptive
     * 1-8".
     */
    private static String describeBatch(int min, int max) {
        if (min == max) {
            return max == 1
                    ? "Download batch: fixed at 1 record per request"
                    : "Download batch: pinned at " + max + " records per request (never adapts)";
        }
        return "Download batch: adaptive " + min + "-" + max + " records per request";
    }

    private static String describeWire(String wire) {
        if ("b".equals(wire)) return "Wire: B (manual)";
        if ("x".equals(wire)) return "Wire: X (manual)";
        return "Wire: auto (probing)";
    }

    /**
     * Starts two daemon threads: one reads every core output line, and the other waits for the
     * process to exit.
     */
    private void startCoreLogReader(Process process) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String lower = line.toLowerCase();
                    // Only adaptation, probe and wire lines, plus any line containing "error" or
                    // "failed" (case-insensitive), reach AppLog. All other lines are read and
                    // dropped.
                    if (line.startsWith("adaptive ") || line.startsWith("path probe:")
                            || line.startsWith("wire") || lower.contains("error")
                            || lower.contains("failed")) {
                        AppLog.append(line);
                    }
                }
            } catch (Throwable ignored) {
            }
        }, "zentenor-core-log");
        t.setDaemon(true);
        t.start();

        Thread waiter = new Thread(() -> {
            try {
                int code = process.waitFor();
                boolean unexpected;
                synchronized (stateLock) {
                    // Treated as unexpected only if no stop is running, this is still the current
                    // process, and the VPN was connected. An exit during startup is caught by the
                    // isAlive check in waitForLocalProxy instead.
                    unexpected = !stopping && coreProcess == process && connected;
                }
                if (unexpected) {
                    AppLog.append("ZenteNor core exited: " + code);
                    stopEverything("Core stopped");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "zentenor-core-watch");
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Polls the proxy port with a 150 ms connect timeout and a 100 ms pause between failed
     * attempts, until a 10 s deadline. It fails at once if the core process dies first.
     */
    private void waitForLocalProxy(Process process) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        Throwable last = null;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("ZenteNor core exited before proxy startup");
            }
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", LOCAL_PROXY_PORT), 150);
                return;
            } catch (Throwable t) {
                last = t;
                Thread.sleep(100);
            }
        }
        // The message carries the last connect error, if there was one.
        throw new IllegalStateException("Local proxy did not start"
                + (last != null ? ": " + last.getMessage() : ""));
    }

    /**
     * Routes all IPv4 and IPv6 through the TUN, with one DNS server. Excluding this app's own
     * package keeps the core's connection to the server outside the tunnel. A missing package name
     * is ignored.
     */
    private ParcelFileDescriptor establishVpn() throws Exception {
        Builder builder = new Builder()
                .setSession("ZenteNor Lite")
                .setMtu(TUN_MTU)
                .addAddress("10.77.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addAddress("fd77:6472:6167:6f6e::2", 128)
                .addRoute("::", 0);

        try {
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Blocking mode and the unmetered flag are set only on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setBlocking(true);
            builder.setMetered(false);
        }
        // establish may return null, and the caller treats that as a start failure.
        return builder.establish();
    }

    private void failStart(String reason) {
        AppLog.append("CONNECT failed: " + reason);
        stopEverything("Failed");
    }

    private void stopEverything(String logLine) {
        synchronized (stateLock) {
            stopEverythingLocked(logLine);
        }
    }

    /**
     * Each field is read and nulled before it is released, so a repeated call finds nothing to
     * stop. The order is engine, then TUN, then process.
     */
    private void cleanupComponentsLocked() {
        connected = false;
        TunnelEngine engine = tunnelEngine;
        tunnelEngine = null;
        if (engine != null) {
            try {
                engine.stop();
            } catch (Throwable ignored) {
            }
        }

        ParcelFileDescriptor tun = tunFd;
        tunFd = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (Throwable ignored) {
            }
        }

        Process process = coreProcess;
        coreProcess = null;
        if (process != null) {
            try {
                process.destroy();
                // The core gets a normal destroy and 1200 ms to exit, then a forcible kill and 800
                // ms more. That is up to about 2 s spent while stateLock is held.
                if (!awaitExit(process, 1200)) {
                    process.destroyForcibly();
                    awaitExit(process, 800);
                }
            } catch (Throwable ignored) {
                try {
                    process.destroyForcibly();
                } catch (Throwable ignored2) {
                }
            }
        }
    }

    /**
     * Polls exitValue every 50 ms until the deadline, then checks one last time. It returns false
     * only if the process is still running after that final check.
     */
    private static boolean awaitExit(Process process, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException e) {
                Thread.sleep(50);
            }
        }
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    private void stopEverythingLocked(String logLine) {
        if (stopping) {
            return;
        }
        // The flag stays set throughout cleanup, so a core exit triggered by destroy is not
        // reported as unexpected by the watcher thread.
        stopping = true;
        cleanupComponentsLocked();
        if (logLine != null) {
            AppLog.append(logLine);
        }
        // Publishes DISCONNECTED with active=false before the service leaves the foreground and
        // stops itself.
        publishState("DISCONNECTED", false);
        try {
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        stopSelf();
        // Cleared so that a later connection in the same service instance can still be stopped.
        stopping = false;
    }

    @Override
    public void onRevoke() {
        // The system revoked the VPN, so the service tears down and logs the reason before the
        // superclass handling.
        stopEverything("VPN permission revoked");
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopEverything(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * The static fields are updated before the broadcast, so any receiver that queries them sees
     * the new state. setPackage limits delivery to this app.
     */
    private void publishState(String status, boolean active) {
        if (status == null) {
            status = active ? "CONNECTED" : "DISCONNECTED";
        }
        appStatus = status;
        appActive = active;
        Intent state = new Intent(ACTION_STATE);
        state.setPackage(getPackageName());
        state.putExtra(EXTRA_ACTIVE, active);
        state.putExtra(EXTRA_STATUS, appStatus);
        try {
            sendBroadcast(state);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Notification channels exist only on Android O and above. Earlier versions use the
     * channel-less builder below.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    "ZenteNor VPN",
                    NotificationManager.IMPORTANCE_LOW
            ));
        }
    }

    /**
     * Request codes 0 and 1 keep the two PendingIntents distinct. The STOP action sends
     * ACTION_STOP back into onStartCommand.
     */
    private Notification buildNotification(String status) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent stopIntent = new Intent(this, DragonService.class).setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(
                this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setContentTitle("ZenteNor Lite")
                .setContentText(status)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "STOP",
                        stopPending
                ).build())
                .build();
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding a
     * new one.
     */
    private void updateNotification(String status) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, buildNotification(status));
    }
}
