/*
 * Runs the packaged launcher jar as a separate Java process and points it at an HTTP server inside
 * the test, which serves a JSON manifest, a client jar and, in some tests, an installer. Results
 * are checked only through files under the temporary home's .ralnobex folder and through
 * launcher.log. A client jar is built once for the class. Each test then gets a fresh server on a
 * free port, publishes a manifest from manifest() or withInstaller(), calls launch() and polls the
 * log with awaitLog(). The served and hits maps are shared between the server's handler threads
 * and the test thread, so both are concurrent maps.
 */
package online.ralnobex.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the packaged launcher as a process against an update server held by the test. */
class LauncherIT {
    /**
     * Jar bytes compiled once in packClient and shared by every test, both as the served download
     * and as the source of the expected hash and file name.
     */
    private static byte[] client;

    /**
     * Response body per request path; a path with no entry is answered with 404, and tests add or
     * remove entries between launches.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Request count per path, including 404s; a null entry proves the path was never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private Process launcher;

    /**
     * Passed to the launcher as user.home, so everything it writes lands under this per-test
     * folder.
     */
    @TempDir
    Path home;

    /**
     * Compiles with the in-process javac and jar tools; the relative source path means tests must
     * run from the project root.
     */
    @BeforeAll
    static void packClient(@TempDir Path folder) throws Exception {
        run("javac", "-d", folder.toString(), "stubs/Client.java");
        final var jar = folder.resolve("client.jar");
        run("jar", "--create", "--file", jar.toString(), "--main-class", "Client", "-C", folder.toString(), "Client.class");
        client = Files.readAllBytes(jar);
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real port back from the server.
        serve(0);
        served.put("/client.jar", client);
    }

    private void serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final var path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests for missing paths are recorded too.
            hits.merge(path, 1, Integer::sum);
            final var body = served.get(path);
            // Length -1 sends no body for a 404; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (var output = exchange.getResponseBody()) {
                if (body != null)
                    output.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        // A test may leave the launcher running, for example after an error. Waiting for it
        // ensures the process is gone before the temporary home is deleted.
        if (launcher != null)
            launcher.destroyForcibly().waitFor();
        server.stop(0);
    }

    @Test
    void freshInstallReplacesOlderClientAndStartsIt() throws Exception {
        Files.createDirectories(folder());
        // An older jar using the same Ralnobex-<12 hex>.jar pattern as clientJar(); the launcher
        // must delete it.
        Files.write(folder().resolve("Ralnobex-000000000000.jar"), new byte[] {1});
        // The installer version equals the running launcher's own version, so no launcher update
        // should be fetched, as the hits check below confirms.
        final var log = startClient(withInstaller(System.getProperty("launcher.version"), new byte[] {1}));
        assertArrayEquals(client, Files.readAllBytes(clientJar()));
        assertFalse(Files.exists(folder().resolve("Ralnobex-000000000000.jar")));
        // Ports 7306 and 7307 come from gamePort and cachePort in manifest() and reach the client
        // as chaotix.port and chaotix.update.port.
        assertTrue(log.contains("chaotix.host=127.0.0.1") && log.contains("chaotix.port=7306")
            && log.contains("chaotix.update.host=127.0.0.1") && log.contains("chaotix.update.port=7307"), log);
        assertNull(hits.get("/installer.exe"));
    }

    @Test
    void upToDateClientIsStartedWithoutDownload() throws Exception {
        Files.createDirectories(folder());
        Files.write(clientJar(), client);
        // The jar already sits under its expected hash name, so the launcher must start it without
        // fetching it.
        startClient(manifest());
        assertNull(hits.get("/client.jar"));
    }

    @Test
    void newerLauncherIsDownloadedInsteadOfStartingClient() throws Exception {
        final var installer = "installer".getBytes();
        served.put("/installer.exe", installer);
        // Version 999.0 is newer than any real launcher build, so the installer path is taken.
        publish(withInstaller("999.0", installer));

        launch();
        // Linux refuses to start the Windows installer, which the launcher reports.
        final var log = awaitLog("Ralnobex-Launcher-999.0.exe");
        assertArrayEquals(installer, Files.readAllBytes(folder().resolve("Ralnobex-Launcher-999.0.exe")));
        // Neither downloaded nor started: the log has no client output.
        assertFalse(Files.exists(clientJar()));
        assertFalse(log.contains("Client got"), log);
    }

    @Test
    void failuresAreReported() throws Exception {
        final var manifest = manifest();
        // A revision of 240 instead of 241 must make the launcher reject the manifest as invalid.
        manifest.put("revision", 240);
        publish(manifest);
        assertFails("The update server returned an invalid manifest.");

        // The handler now answers the manifest path with 404.
        served.remove("/updates/manifest.json");
        assertFails("Update server returned HTTP 404.");

        manifest.put("revision", 241);
        // The size is one byte larger than the real jar, so the size check fails before the hash
        // is compared.
        manifest.put("size", client.length + 1);
        publish(manifest);
        assertFails("Update size differs from the manifest.");

        manifest.put("size", client.length);
        // The size matches again, but the hash is of other data.
        manifest.put("sha256", sha256(new byte[] {1}));
        publish(manifest);
        assertFails("The downloaded client failed verification.");
        // After all four failures only the log remains, so no partial or rejected jar was left
        // behind.
        try (var files = Files.list(folder())) {
            assertEquals(List.of(folder().resolve("launcher.log")), files.toList());
        }
    }

    @Test
    void defaultManifestIsNotTakenInPlainText() throws Exception {
        // With no setting the launcher asks updates.example:7305, here a plain HTTP server; the TLS
        // handshake waits for the launcher's 30 s read timeout.
        server.stop(0);
        // Port 7305 is the launcher's default, so it must be free on the test machine; url() now
        // reports 7305 too.
        serve(7305);
        publish(manifest());
        // The hosts file maps updates.example to loopback without DNS; writeString returns the
        // path that is appended.
        launch("-Djdk.net.hosts.file=" + Files.writeString(home.resolve("hosts"), "127.0.0.1 updates.example\n"));
        awaitLog("Launcher error:");
        // The manifest must never be fetched over plain HTTP.
        assertNull(hits.get("/updates/manifest.json"));
    }

    /**
     * launch() kills any earlier launcher, so each call checks a new run against the current
     * manifest.
     */
    private void assertFails(String message) throws Exception {
        launch();
        assertTrue(awaitLog(message).contains("Launcher error:"));
    }

    private String startClient(Map<String, Object> manifest) throws Exception {
        publish(manifest);
        launch();
        // The launcher must exit by itself, with status 0, within 60 s of starting the client.
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the launcher did not close");
        assertEquals(0, launcher.exitValue());
        // The modulus is the client's last printed setting, so its presence shows all client
        // output reached the log; the launcher adds 0x to "c0ffee".
        return awaitLog("chaotix.rsa.modulus=0xc0ffee");
    }

    /**
     * A mutable map, so tests can change single fields and publish again.
     */
    private Map<String, Object> manifest() throws Exception {
        final var manifest = new HashMap<String, Object>();
        manifest.put("protocol", 1);
        manifest.put("revision", 241);
        manifest.put("version", "1.0");
        manifest.put("size", client.length);
        manifest.put("sha256", sha256(client));
        manifest.put("downloadUrl", url("/client.jar"));
        manifest.put("gameHost", "127.0.0.1");
        manifest.put("gamePort", 7306);
        manifest.put("cacheHost", "127.0.0.1");
        manifest.put("cachePort", 7307);
        manifest.put("rsaModulus", "c0ffee");
        return manifest;
    }

    private Map<String, Object> withInstaller(String version, byte[] installer) throws Exception {
        final var manifest = manifest();
        manifest.put("launcherVersion", version);
        manifest.put("launcherSize", installer.length);
        manifest.put("launcherSha256", sha256(installer));
        manifest.put("launcherDownloadUrl", url("/installer.exe"));
        return manifest;
    }

    /**
     * Replaces any earlier manifest; the next request gets the new JSON.
     */
    private void publish(Map<String, Object> manifest) {
        served.put("/updates/manifest.json", new Gson().toJson(manifest).getBytes());
    }

    private void launch() throws Exception {
        launch("-Dralnobex.update.url=" + url("/updates/manifest.json"));
    }

    private void launch(String setting) throws Exception {
        if (launcher != null)
            launcher.destroyForcibly().waitFor();
        // Uses the same Java as the test; launcher.jar and launcher.version must be set as system
        // properties by the build.
        final var builder = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home,
            setting,
            "-jar", System.getProperty("launcher.jar"));
        // LOCALAPPDATA is removed so that only user.home points the launcher at its folder, as
        // folder() assumes.
        builder.environment().remove("LOCALAPPDATA");
        // The launcher's console output appears in the test output; only launcher.log is
        // inspected.
        launcher = builder.inheritIO().start();
    }

    private String awaitLog(String text) throws Exception {
        final var log = folder().resolve("launcher.log");
        // 600 polls of 100 ms give about 60 s, and the whole log is re-read each time. fail
        // throws, so its return value only satisfies the compiler.
        for (int i = 0; i < 600; i++) {
            final var content = Files.exists(log) ? Files.readString(log) : "";
            if (content.contains(text))
                return content;
            Thread.sleep(100);
        }
        return fail("launcher.log never showed " + text);
    }

    private Path folder() {
        return home.resolve(".ralnobex");
    }

    private Path clientJar() throws Exception {
        // The name uses the first 12 hex digits of the jar's SHA-256, that is, its first 6 bytes.
        return folder().resolve("Ralnobex-" + sha256(client).substring(0, 12) + ".jar");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static void run(String tool, String... args) {
        // The tool runs in-process; a nonzero exit fails the setup with the tool name as the
        // message.
        assertEquals(0, ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args), tool);
    }
}
