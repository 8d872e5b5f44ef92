// Stand-in for the broadcaster's servers (structure/config, content API, recommendations, user services with TV pairing, stream tokens, streams, DRM token, images): one local HTTPS server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The local stand-in for the broadcaster's servers: an HttpsServer on 127.0.0.1:443 that every host of stubs/hosts
 * resolves to. It dispatches on the Host header and the path through one route table: the user services, the time
 * and ztnr endpoints and the search first, then the data files of stubs/server/data/&lt;host&gt;/&lt;path&gt; (paged), then the
 * generated answers (DRM token, stream redirects, HLS/DASH, subtitles, images).
 * <p>
 * Robolectric loads this class again in each sandbox; the running server and its state live in the first loader
 * and the others reach them through a platform MBean, so every call acts on the one server of the JVM.
 */
public final class StandInServer {

    private static final String HOST = System.getProperty("standin.address", "127.0.0.1");
    private static final int PORT = Integer.getInteger("standin.port", 443);
    private static final String PASSWORD = "changeit";
    private static final String MBEAN_NAME = "standin:type=StandInServer";
    private static final Pattern IMAGE_HOST = Pattern.compile("img[0-9]*\\..*");

    /** The routes, in order; a handler answering null lets the next one try. */
    private static final List<Http.Route> ROUTES = Arrays.asList(
            new Http.Route(null, "secure2\\.rtve\\.es", "/usuarios/services/(.+)", Users::handle),
            new Http.Route("GET", "www\\.rtve\\.es", "/comunes/hora/diahoracompleto\\.inc", Streams::madridTime),
            new Http.Route("GET", null, ".*", Streams::ztnr),
            new Http.Route("GET", null, "(.*)/results(/programs|/videos)?/?", Data::search),
            new Http.Route("GET", "api\\.rtve\\.es", "/api/programas/([^/]+)/videos(?:\\.json)?", Programs::videos),
            new Http.Route("GET", "api\\.rtve\\.es", "/api/programas/([^/]+)/temporadas/([^/]+)/videos(?:\\.json)?", Programs::seasonVideos),
            new Http.Route("GET", "api\\.rtve\\.es", "/api/programas/([^/]+)/search/?", Programs::search),
            new Http.Route(null, null, ".*", Data::serveStatic),
            new Http.Route("GET", "api\\.rtve\\.es", "/api/(programas|videos)/([^/]+)\\.json", Programs::item),
            new Http.Route("GET", null, "/api/token/([^/]+)", Streams::drmToken),
            new Http.Route(null, null, "/api/widevine/([^/]+)", Streams::licence),
            new Http.Route("GET", null, "/ztnr/(?:tv/)?([^/]+)\\.(m3u8|mpd)", Streams::ztnrManifest),
            new Http.Route("GET", null, "/(live|radio|vod|startover)/([^/]+?)(_dvr)?\\.m3u8", Streams::hlsPlaylist),
            new Http.Route("GET", null, "/(live|radio|vod|startover)/([^/]+)/(-?\\d+)\\.ts", Streams::tsSegment),
            new Http.Route("GET", null, "/(live|startover)/([^/]+?)(_dvr)?\\.mpd", Streams::liveMpd),
            new Http.Route("GET", null, "/vod/([^/]+)\\.mpd", (req, m) -> Streams.vodMpd(m.group(1))),
            new Http.Route("GET", null, ".*\\.vtt", Streams::vtt),
            new Http.Route("GET", null, ".*", (req, m) -> IMAGE_HOST.matcher(req.host).matches()
                    || req.path.toLowerCase().matches(".*\\.(jpe?g|png|webp|gif)") ? Streams.image(req, m) : null)
    );

    private static HttpsServer sServer;
    private static ExecutorService sExecutor;
    private static boolean sRegistered;
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    static {
        // The hosts file resolver fails a lookup made on an interrupted thread (an app executor shut down while it
        // was fetching); the JVM would remember that failure for 10 s and fail every request to that host meanwhile
        // (e.g. in the next test). Set before the first name lookup of the JVM, which reads it once.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
    }
    private static final Map<Pattern, Integer> OVERRIDES = Collections.synchronizedMap(new LinkedHashMap<>());

    private StandInServer() {
    }

    /************/
    /** API **/
    /************/

    /** Starts the server once (idempotent). */
    public static synchronized void start() {
        if (remote()) {
            invoke("start");
            return;
        }
        if (!register()) {
            invoke("start");
            return;
        }
        if (sServer != null) {
            return;
        }
        try {
            SSLContext context = sslContext();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    // Each engine keeps the defaults of the TLS implementation that made it.
                }
            });
            server.createContext("/", StandInServer::exchange);
            sExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(sExecutor);
            server.start();
            sServer = server;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start on " + HOST + ":" + PORT + ": " + e, e);
        }
    }

    /** Stops the server (the state stays for the next start). */
    public static synchronized void stop() {
        if (remote()) {
            invoke("stop");
            return;
        }
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }

    public static synchronized boolean isRunning() {
        if (remote()) {
            return (Boolean) invoke("isRunning");
        }
        return sServer != null;
    }

    /** The request log lines "METHOD host path?query -> status" since the last call; clears them. */
    @SuppressWarnings("unchecked")
    public static List<String> takeLog() {
        if (remote()) {
            return new ArrayList<>((List<String>) invoke("takeLog"));
        }
        synchronized (LOG) {
            List<String> out = new ArrayList<>(LOG);
            LOG.clear();
            return out;
        }
    }

    /** Back to the data files' state: per-user favourites, lists, history, pairings, tokens; status overrides; re-read data. */
    public static void reset() {
        if (remote()) {
            invoke("reset");
            return;
        }
        Users.reset();
        Data.reload();
        Streams.reload();
        OVERRIDES.clear();
        Data.PATCHES.clear();
    }

    /** Confirms the pending TV pairing of this pin as the user would (signing in users.json's pairingUser). */
    public static void confirmPairing(String pinCode) {
        confirmPairing(pinCode, null);
    }

    /** Confirms the pending TV pairing of this pin, signing in the user of users.json with this key. */
    public static void confirmPairing(String pinCode, String userKey) {
        if (remote()) {
            invoke("confirmPairing", pinCode, userKey);
            return;
        }
        Users.confirmPairing(pinCode, userKey);
    }

    /** Which user of users.json (by key) the next pairings sign in. */
    public static void setPairingUser(String userKey) {
        if (remote()) {
            invoke("setPairingUser", userKey);
            return;
        }
        Users.setPairingUser(userKey);
    }

    /**
     * Answers every request whose "host/path" (no query) matches the regex with this status (an error path);
     * reset() clears them.
     */
    public static void overrideStatus(String hostPathRegex, int status) {
        if (remote()) {
            invoke("overrideStatus", hostPathRegex, status);
            return;
        }
        OVERRIDES.put(Pattern.compile(hostPathRegex), status);
    }

    /**
     * Serves every data file whose "host/path" matches the regex with the keys of this JSON object merged in
     * (objects merged key by key, anything else replaced), e.g. a structure variant; reset() clears them.
     */
    public static void overrideJson(String hostPathRegex, String json) {
        if (remote()) {
            invoke("overrideJson", hostPathRegex, json);
            return;
        }
        Data.PATCHES.put(Pattern.compile(hostPathRegex), json);
    }

    /**************/
    /** EXCHANGE **/
    /**************/

    private static void exchange(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String target = ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        String host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
        Http.Resp resp;
        try {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            resp = route(new Http.Req(method, host, ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), headers, body));
        } catch (Throwable t) {
            resp = Http.Resp.error(500, String.valueOf(t));
        }
        // Logged before answering, so a client that has its answer finds its line in the log.
        LOG.add(method + " " + host + " " + target + " -> " + resp.status);
        try {
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(method);
            ex.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
            if (!head && resp.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private static Http.Resp route(Http.Req req) {
        synchronized (OVERRIDES) {
            for (Map.Entry<Pattern, Integer> e : OVERRIDES.entrySet()) {
                if (e.getKey().matcher(req.host + req.path).matches()) {
                    return Http.Resp.error(e.getValue(), "Status set by the test");
                }
            }
        }
        for (Http.Route route : ROUTES) {
            try {
                Http.Resp resp = route.tryHandle(req);
                if (resp != null) {
                    return resp;
                }
            } catch (Exception e) {
                return Http.Resp.error(500, String.valueOf(e));
            }
        }
        return Http.Resp.error(404, "Not found: " + req.host + req.target());
    }

    /*********/
    /** TLS **/
    /*********/

    /**
     * The TLS context of the server: the JDK's own TLS (SunJSSE) with the key store of tls.sh, or, while Robolectric
     * has put Conscrypt first among the providers, Conscrypt's TLS with the same keys (the JDK's server-side TLS
     * then picks Conscrypt's key generators and fails), chosen again for each connection. The JDK context is built,
     * and one handshake made in memory, with Conscrypt out of the provider list, which is then put back as it was.
     */
    private static SSLContext sslContext() throws Exception {
        Provider[] before = Security.getProviders();
        List<Provider> removed = new ArrayList<>();
        for (Provider p : before) {
            if (isConscrypt(p)) {
                Security.removeProvider(p.getName());
                removed.add(p);
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stub-tls/server.p12"))) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(kmf.getKeyManagers(), null, null);
            warmUp(jdk);
            return new SwitchingContext(new SwitchingSpi(jdk, kmf.getKeyManagers()), jdk.getProvider());
        } finally {
            for (int i = 0; i < before.length; i++) {
                if (removed.contains(before[i])) {
                    Security.insertProviderAt(before[i], i + 1);
                }
            }
        }
    }

    private static boolean isConscrypt(Provider p) {
        return p.getName().toLowerCase().contains("conscrypt") || p.getClass().getName().startsWith("org.conscrypt");
    }

    private static final class SwitchingContext extends SSLContext {
        SwitchingContext(SSLContextSpi spi, Provider provider) {
            super(spi, provider, "TLS");
        }
    }

    /** Makes each engine with the JDK's TLS, or with Conscrypt's while a Conscrypt provider is the first one. */
    private static final class SwitchingSpi extends SSLContextSpi {
        private final SSLContext mJdk;
        private final KeyManager[] mKeyManagers;
        private final Map<Provider, SSLContext> mOthers = new IdentityHashMap<>();

        SwitchingSpi(SSLContext jdk, KeyManager[] keyManagers) {
            mJdk = jdk;
            mKeyManagers = keyManagers;
        }

        private synchronized SSLContext current() {
            Provider[] providers = Security.getProviders();
            if (providers.length == 0 || !isConscrypt(providers[0])) {
                return mJdk;
            }
            SSLContext context = mOthers.get(providers[0]);
            if (context == null) {
                try {
                    context = SSLContext.getInstance("TLS", providers[0]);
                    context.init(mKeyManagers, null, null);
                } catch (Exception e) {
                    return mJdk;
                }
                mOthers.put(providers[0], context);
            }
            return context;
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    /** One TLS handshake between two in-memory engines, so the JDK's TLS classes initialise now. */
    private static void warmUp(SSLContext serverContext) throws Exception {
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLEngine client = clientContext.createSSLEngine("www.rtve.es", 443);
        client.setUseClientMode(true);
        SSLEngine server = serverContext.createSSLEngine();
        server.setUseClientMode(false);
        SSLSession session = client.getSession();
        ByteBuffer clientOut = ByteBuffer.allocate(session.getPacketBufferSize());
        ByteBuffer serverOut = ByteBuffer.allocate(session.getPacketBufferSize());
        ByteBuffer clientIn = ByteBuffer.allocate(session.getApplicationBufferSize() + 64);
        ByteBuffer serverIn = ByteBuffer.allocate(session.getApplicationBufferSize() + 64);
        ByteBuffer empty = ByteBuffer.allocate(0);
        client.beginHandshake();
        server.beginHandshake();
        for (int i = 0; i < 200 && !(done(client) && done(server)); i++) {
            client.wrap(empty, clientOut);
            runTasks(client);
            server.wrap(empty, serverOut);
            runTasks(server);
            clientOut.flip();
            serverOut.flip();
            SSLEngineResult r1 = server.unwrap(clientOut, serverIn);
            runTasks(server);
            SSLEngineResult r2 = client.unwrap(serverOut, clientIn);
            runTasks(client);
            clientOut.compact();
            serverOut.compact();
            if (r1.getStatus() == SSLEngineResult.Status.CLOSED || r2.getStatus() == SSLEngineResult.Status.CLOSED) {
                break;
            }
        }
    }

    private static boolean done(SSLEngine e) {
        SSLEngineResult.HandshakeStatus s = e.getHandshakeStatus();
        return s == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING || s == SSLEngineResult.HandshakeStatus.FINISHED;
    }

    private static void runTasks(SSLEngine e) {
        Runnable task;
        while ((task = e.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /*****************************/
    /** ONE SERVER PER JVM (JMX) **/
    /*****************************/

    /** True when another class loader (another Robolectric sandbox) holds the JVM's server. */
    private static boolean remote() {
        if (sRegistered) {
            return false;
        }
        try {
            return ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(MBEAN_NAME));
        } catch (Exception e) {
            return false;
        }
    }

    private static Object invoke(String op, Object... args) {
        try {
            String[] signature = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                signature[i] = args[i] == null ? String.class.getName() : args[i].getClass().getName();
            }
            return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(MBEAN_NAME), op, args, signature);
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server call " + op + " failed: " + e, e);
        }
    }

    /** Registers this loader's server as the JVM's; false when another loader was first. */
    private static boolean register() {
        if (sRegistered) {
            return true;
        }
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.registerMBean(new Control(), new ObjectName(MBEAN_NAME));
            sRegistered = true;
        } catch (javax.management.InstanceAlreadyExistsException e) {
            return false;
        } catch (Exception e) {
            sRegistered = true;
        }
        return true;
    }

    /** The operations other class loaders call; arguments and results are java.* types only. */
    private static final class Control implements DynamicMBean {
        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            switch (actionName) {
                case "start": start(); return null;
                case "stop": stop(); return null;
                case "isRunning": return isRunning();
                case "takeLog": return takeLog();
                case "reset": reset(); return null;
                case "confirmPairing": confirmPairing((String) params[0], (String) params[1]); return null;
                case "setPairingUser": setPairingUser((String) params[0]); return null;
                case "overrideStatus": overrideStatus((String) params[0], (Integer) params[1]); return null;
                case "overrideJson": overrideJson((String) params[0], (String) params[1]); return null;
                default: throw new IllegalArgumentException(actionName);
            }
        }

        @Override
        public Object getAttribute(String attribute) {
            return null;
        }

        @Override
        public void setAttribute(Attribute attribute) {
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            return new AttributeList();
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            return new MBeanInfo(StandInServer.class.getName(), "Stand-in server", null, null, null, null);
        }
    }
}
