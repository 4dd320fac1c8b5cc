/*
 * Tests SyncHttp against JDK HTTP and HTTPS servers bound to free loopback ports. Every server is
 * built through url, whose wrapper records each request into requests before the test's handler
 * replies. assertCallback checks the static fields ShadowSyncHttp keeps from the last
 * finishedCallback call. Servers are gathered in servers and stopped after each test.
 */
package com.torsavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncHttpTest {
    private final List<HttpServer> servers = new ArrayList<>();
    /** Each request the servers received, as "METHOD Content-Type body". */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stopServers() {
        // A delay of 0 stops each server without waiting for open exchanges.
        servers.forEach(server -> server.stop(0));
    }

    @Test
    public void getReportsCodeAndBody() throws IOException {
        SyncHttp.GET(7, serve(200, "hello"), -1);
        assertCallback(7, 200, "hello");
    }

    @Test
    public void postSendsFormDataAndEmptyDataAsBarePost() throws IOException {
        String url = serve(200, "ok");
        SyncHttp.POST(2, url, "a=1".getBytes(UTF_8), -1);
        assertCallback(2, 200, "ok");
        // An empty array is expected to go out with no Content-Type, which getFirst returns as
        // null, hence the recorded "POST null ".
        SyncHttp.POST(3, url, new byte[0], -1);
        assertEquals(List.of("POST application/x-www-form-urlencoded; charset=UTF-8 a=1", "POST null "), requests);
    }

    @Test
    public void dumpLogsLengthThenSlicesOf512Bytes() throws IOException {
        // The body is 512 + 512 + 276 = 1300 bytes, so the dump should log the length and then two
        // full 512-byte slices and one of 276.
        String body = "a".repeat(512) + "b".repeat(512) + "c".repeat(276);
        SyncHttp http = new SyncHttp(4, 1000);
        http.start(serve(200, body), "GET", null);
        assertEquals(body, new String(http.getResponseBody(), UTF_8));
        // Clearing the log here leaves only the dump's entries for the assertion below.
        ShadowLog.clear();
        http.dumpResponsese();
        assertEquals(List.of("datalen=1300", "a".repeat(512), "b".repeat(512), "c".repeat(276)),
                ShadowLog.getLogsForTag("SyncHttp").stream().map(entry -> entry.msg).collect(Collectors.toList()));
    }

    @Test
    public void protocolChangingRedirectsStopAfterFiveHops() throws Exception {
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
        // A one-element array lets the secure handler read the plain URL, which is only known
        // after the secure server exists.
        String[] plain = new String[1];
        String secure = url(https, exchange -> redirect(exchange, plain[0]));
        plain[0] = url(HttpServer.create(), exchange -> redirect(exchange, secure));
        SyncHttp.GET(5, plain[0], -1);
        // Six requests are the first plus five redirects followed across the two schemes, and the
        // sixth 302 is then reported with an empty body.
        assertEquals(6, requests.size());
        assertCallback(5, 302, "");
    }

    @Test
    public void errorStatusReportsErrorStreamBody() throws IOException {
        SyncHttp.GET(6, serve(404, "missing"), -1);
        assertCallback(6, 404, "missing");
    }

    @Test
    public void failuresReportCodeZeroAndLogUrlAndIoErrors() throws IOException {
        // Opening and closing a socket yields a loopback port with nothing listening, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        List<String> urls = List.of("not a url", "ftp://127.0.0.1/", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        for (int index = 0; index < urls.size(); index++) {
            SyncHttp.GET(index, urls.get(index), 1000);
            assertCallback(index, 0, "");
        }
        // Exactly two of the three failures are expected to log at error level.
        assertEquals(2, ShadowLog.getLogsForTag("SyncHttp").stream().filter(entry -> entry.type == Log.ERROR).count());
    }

    /**
     * The shadow keeps only the most recent call, so this checks the last request made.
     */
    private static void assertCallback(int index, int code, String body) {
        assertEquals(index, ShadowSyncHttp.lastTaskIndex);
        assertEquals(code, ShadowSyncHttp.lastCode);
        assertEquals(body, new String(ShadowSyncHttp.lastBody, UTF_8));
    }

    private String serve(int code, String body) throws IOException {
        return url(HttpServer.create(), exchange -> reply(exchange, code, body));
    }

    private String url(HttpServer server, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server.bind(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            handler.handle(exchange);
        });
        server.start();
        servers.add(server);
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        // A length of -1 sends no body, whereas 0 would start a chunked one, so empty replies
        // carry no body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A key pair for 127.0.0.1 made by keytool, served by the https server and trusted by HttpsURLConnection. */
    private static SSLContext trustedContext() throws Exception {
        File store = File.createTempFile("synchttp", ".p12");
        // The temporary file is deleted so keytool can create a new keystore at that path.
        store.delete();
        store.deleteOnExit();
        char[] password = "password".toCharArray();
        // The IP subject alternative name lets hostname verification accept 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "password", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // A nonzero keytool exit code fails the test before the keystore is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore acts as the trust store, so the self-signed certificate is trusted.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This changes the default factory for every later HttpsURLConnection in the process.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }
}
