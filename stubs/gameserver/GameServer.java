// Stand-in for the game server behind URLConstants.getBaseUrl(): HTTPS on this machine's port 443, with
// the key store that the build makes (also the trust store). It answers the version check with the
// version it was given, or success false without one, and serves the APK file it was given, or 404.
package gameserver;

import com.seltalix.seltalix.URLConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    private final HttpsServer server;

    public GameServer(String version, File apk) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        String base = new URL(URLConstants.getBaseUrl()).getPath();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(base + URLConstants.VERSION_URL, exchange -> send(exchange, 200, (version != null
                ? "{\"success\":true,\"tMobileVersionInfoList\":[{\"mobileVersionID\":\"" + version + "\"}]}"
                : "{\"success\":false,\"errorCode\":\"NO_VERSION\"}").getBytes("UTF-8")));
        server.createContext(base + URLConstants.UPDATE_URL, exchange -> {
            if (apk != null) send(exchange, 200, Files.readAllBytes(apk.toPath()));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
