/*
 * Runs a local game server as a separate Java process on the port of the gamestudio.homeUrl
 * property and checks the app against it: the version check that offers an update, the publisher
 * and ad pages taken from the server, and sending a solved level. serve() must run before start()
 * so that the app's first requests reach the server; stopServer() ends the process after each
 * test, and a test may also call it midway to serve another version.
 */
package com.qualedex.shisen2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The version check, the ad-URL fetch and the store of a solved level, against the server stand-in. */
public class ServerTest extends ShisenTest {
    /**
     * Base URL of the app's requests; its port is where the server is launched.
     */
    static final String HOME = System.getProperty("gamestudio.homeUrl");
    private Process server;
    /**
     * Server output, appended by a reader thread while tests read it, hence a list safe for that
     * sharing.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();

    /** Starts stubs/server/GameServer.java on the port the game is pointed at, and trusts its key. */
    void serve(String version) throws Exception {
        // Runs the java binary of the current JVM on a single source file, passing the version as
        // a system property and the port as an argument; stderr is merged into stdout so one
        // reader sees everything.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dversion=" + version,
                "stubs/server/GameServer.java", String.valueOf(URI.create(HOME).getPort()))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints a line with "serving", so requests made after serve()
        // find it listening.
        for (String line = out.readLine(); !line.contains("serving"); line = out.readLine()) {
        }
        // Keeps draining the output in the background so the process never stalls on a full pipe,
        // recording each line and echoing it to the console.
        new Thread(() -> out.lines().peek(said::add).forEach(System.out::println)).start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub-server/keystore.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Makes the server's keystore the default trust source for every HttpsURLConnection in
        // this JVM, so the app's HTTPS calls accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to end frees the port before serve() starts another server.
            server.waitFor();
        }
    }


    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        // With version 57 on the server the app shows the update text, and confirming opens the
        // update URL.
        serve("57");
        start();
        until(() -> app.storage.version == 57, 5000);
        assertEquals(app.getString(R.string.updateText), message());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(app.getString(R.string.updateURL)), shadowOf(app).getNextStartedActivity().getData());

        stopServer();
        // With version 56 the version is read, but updateDialogShown stays false.
        serve("56");
        restart();
        until(() -> app.storage.version == 56, 5000);
        assertEquals(56, app.storage.version);
        assertFalse(app.updateDialogShown);
    }

    @Test
    public void theServersPagesServeMoreGamesAndTheInternalAd() throws Exception {
        serve("56");
        start();
        // Waits until the fetched publisher differs from the default, which shows the server's
        // answer was taken.
        until(() -> !app.storage.publisher.equals(app.storage.getDefaultPublisher()), 5000);
        click(R.id.button_more);
        assertEquals(Uri.parse(HOME + "/publisher/"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(HOME + "/ad/", shadowOf((WebView) field(app, "webview")).getLastLoadedUrl());
        assertTrue(app.storage.adSplit > 0);
    }

    @Test
    public void aSolvedLevelIsStoredOnTheServer() throws Exception {
        serve("56");
        start();
        // Success shows only in the server's own output line.
        app.storage.transmitSolution("Shisen2", "1", "0102", "61000");
        until(() -> said.contains("GameServer: store_level -> success"), 5000);
        assertTrue(said.contains("GameServer: store_level -> success"));
    }
}
