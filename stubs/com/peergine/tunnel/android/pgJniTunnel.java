/*
 * Stand-in for com.peergine.tunnel.android.pgJniTunnel, the JNI class of the Peergine P2P tunnel
 * SDK (a native library no registry serves). Not the SDK: only the members TunnelManager and
 * Tunnel call. There is no P2P server: Start reads the config and answers the login itself, and
 * this machine stands in for the remote device: ConnectAdd listens on the client address and
 * forwards every TCP connection to the listener address. Events come from the stand-in's own
 * thread, as the SDK's do.
 */
package com.peergine.tunnel.android;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class pgJniTunnel {

    public interface OnCallback {
        void event(int iEvent, String sParam);
    }

    public static class OutPeerInfo {
        public int iType;
        public String sTunnelLocal = "";
        public String sTunnelRemote = "";
    }

    public static class OutConnectInfo {}

    public static class OutClientAddr {}

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pgJniTunnel");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Mapping> MAPPINGS = new ConcurrentHashMap<>();
    private static volatile OnCallback callback;

    public static void CallbackSet(OnCallback cb) {
        callback = cb;
    }

    public static int Start(String sCfgPath, String sDevInfo) {
        String cfg;
        try {
            cfg = new String(Files.readAllBytes(Paths.get(sCfgPath)), "UTF-8");
        } catch (Exception e) {
            return -1;
        }
        boolean ok = !field(cfg, "User").isEmpty() && !field(cfg, "Pass").isEmpty();
        post(2, "{\"errcode\":" + (ok ? 0 : 1) + "}");
        if (ok) {
            // The own link to the P2P server, reported as a direct LAN link.
            post(13, "{\"peerid\":\"pgTunnelSvr0\",\"type\":129,\"ipver\":\"4\",\"addr\":\""
                    + field(cfg, "SvrAddr") + "\"}");
        }
        return 0;
    }

    public static void Stop() {
        for (Mapping m : MAPPINGS.values()) {
            m.shut();
        }
        MAPPINGS.clear();
        post(0, "");
    }

    /** UDP and encryption flags are ignored: every mapping forwards TCP. */
    public static int ConnectAdd(String sSession, String sPeerID, int iUdp, int iEncrypt,
                                 String sListenerAddr, String sClientAddr, OutClientAddr out) {
        Mapping old = MAPPINGS.remove(sClientAddr);
        if (old != null) {
            old.shut();
        }
        ServerSocket server = null;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(address(sClientAddr));
        } catch (IOException | RuntimeException e) {
            close(server);
            post(14, clientJson(sClientAddr));
            return 0;
        }
        Mapping m = new Mapping(sPeerID, sListenerAddr, sClientAddr, server);
        MAPPINGS.put(sClientAddr, m);
        m.acceptor = daemon(() -> accept(m));
        post(10, clientJson(sClientAddr));
        return 0;
    }

    public static int ConnectDelete(String sSession, String sPeerID, int iUdp, int iEncrypt,
                                    String sListenerAddr, String sClientAddr) {
        return ConnectLocalDelete(sSession, sClientAddr);
    }

    public static int ConnectLocalDelete(String sSession, String sClientAddr) {
        Mapping m = MAPPINGS.remove(sClientAddr);
        if (m == null) {
            return -18;
        }
        m.shut();
        post(9, clientJson(sClientAddr));
        return 0;
    }

    public static int ConnectLocalQuery(String sClientAddr, OutConnectInfo info) {
        return MAPPINGS.containsKey(sClientAddr) ? 0 : -18;
    }

    public static int PeerInfoGet(String sPeerID, OutPeerInfo info) {
        for (Mapping m : MAPPINGS.values()) {
            if (m.peerId.equals(sPeerID)) {
                info.iType = 129;
                info.sTunnelLocal = m.clientAddr;
                info.sTunnelRemote = m.listenerAddr;
                return 0;
            }
        }
        return -1;
    }

    private static final class Mapping {
        final String peerId, listenerAddr, clientAddr;
        final ServerSocket server;
        final Set<Socket> sockets = new HashSet<>();
        volatile boolean closed;
        Thread acceptor;

        Mapping(String peerId, String listenerAddr, String clientAddr, ServerSocket server) {
            this.peerId = peerId;
            this.listenerAddr = listenerAddr;
            this.clientAddr = clientAddr;
            this.server = server;
        }

        synchronized void track(Socket s) {
            if (closed) {
                pgJniTunnel.close(s);
            } else {
                sockets.add(s);
            }
        }

        synchronized void untrack(Socket s) {
            pgJniTunnel.close(s);
            sockets.remove(s);
        }

        /** Closes and waits for the accepting thread: only then is the port free to bind again. */
        void shut() {
            close();
            try {
                acceptor.join(1000);
            } catch (InterruptedException ignored) {
            }
        }

        synchronized void close() {
            closed = true;
            pgJniTunnel.close(server);
            for (Socket s : sockets) {
                pgJniTunnel.close(s);
            }
        }
    }

    private static void accept(Mapping m) {
        while (true) {
            Socket client;
            try {
                client = m.server.accept();
            } catch (IOException e) {
                return;
            }
            m.track(client);
            daemon(() -> forward(m, client));
        }
    }

    private static void forward(Mapping m, Socket client) {
        Socket target = new Socket();
        m.track(target);
        try {
            target.connect(address(m.listenerAddr));
            Thread back = daemon(() -> copy(target, client));
            copy(client, target);
            back.join();
        } catch (IOException | RuntimeException e) {
            if (!m.closed) {
                post(18, "{\"clientaddr\":\"" + m.clientAddr + "\",\"errcode\":5}");
            }
        } catch (InterruptedException ignored) {
        }
        m.untrack(client);
        m.untrack(target);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void post(int event, String param) {
        EVENTS.execute(() -> {
            OnCallback cb = callback;
            if (cb != null) {
                cb.event(event, param);
            }
        });
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "pgJniTunnel-io");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** "(Name){value}" in the config text, or "" when absent. */
    private static String field(String cfg, String name) {
        String key = "(" + name + "){";
        int i = cfg.indexOf(key);
        int j = i < 0 ? -1 : cfg.indexOf('}', i + key.length());
        return j < 0 ? "" : cfg.substring(i + key.length(), j);
    }

    private static InetSocketAddress address(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    private static String clientJson(String clientAddr) {
        return "{\"clientaddr\":\"" + clientAddr + "\"}";
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
