/*
 * Stand-in for the game's server, which is not rebuilt here: a plain HTTPS server on this machine
 * that answers the three requests Storage sends to /load_save6.php, the version check, the
 * internal ad lookup and the store of a solved level ("success"). Start it with
 *     java stubs/server/GameServer.java [port]
 * and give the app the URL and the trust store that it prints. Its answers come from these
 * settings (system properties): version (default 56), adSplit (1), adUrl, targetUrl, downloadUrl
 * and publisher (pages under the server's own URL).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        String url = "https://localhost:" + port;
        File keys = new File("target/stub-server/keystore.p12");
        if (!keys.exists()) {
            keys.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "gamestudio", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        String answerVersion = "VERSION" + System.getProperty("version", "56") + "ENDOFVERSION\n";
        String answerAd = "ADSPLIT" + System.getProperty("adSplit", "1") + "ENDOFADSPLIT\n"
                + marker("ADURL", System.getProperty("adUrl", url + "/ad/"))
                + marker("TARGETURL", System.getProperty("targetUrl", url + "/target/"))
                + marker("DOWNLOADURL", System.getProperty("downloadUrl", url + "/download/game.apk"))
                + marker("PUBLISHER", System.getProperty("publisher", url + "/publisher/"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/load_save6.php", exchange -> {
            String request = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("f_request=")) {
                    request = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
                }
            }
            String answer = request.equals("get_version") ? answerVersion
                    : request.equals("get_internal_ad") ? answerAd
                    : request.equals("store_level") ? "success\n" : "failure\n";
            System.out.println("GameServer: " + request + " -> " + answer.trim().replace('\n', ' '));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("GameServer: serving " + url + " - start the app with -Dgamestudio.homeUrl=" + url
                + " -Djavax.net.ssl.trustStore=" + keys.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    private static String marker(String name, String value) {
        return name + URLEncoder.encode(value, StandardCharsets.UTF_8) + "ENDOF" + name + "\n";
    }
}
