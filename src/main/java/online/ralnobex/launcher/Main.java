/*
 * Shows an undecorated splash window with a logo and a progress bar, then on a background thread
 * fetches a JSON update manifest and validates it. It then either starts a newer launcher
 * installer or makes sure a client jar matching the manifest's SHA-256 is on disk, and starts that
 * jar in a separate Java process. The manifest is kept in a field once fetched and is read by
 * update, updateLauncher and launch, so it must be fetched and validated before any of them runs.
 * Every Swing change made from the worker thread goes through setProgress or invokeLater. Any
 * exception ends in logLauncherError, an error dialog and exit code 1.
 */
package online.ralnobex.launcher;

import com.google.gson.Gson;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {
    /**
     * The manifest's protocol and revision fields must equal these two constants exactly, or
     * validateManifest rejects the whole manifest.
     */
    private static final int UPDATE_PROTOCOL = 1;
    private static final int CLIENT_REVISION = 241;
    private static final String DEFAULT_MANIFEST_URL =
        "https://updates.example:7305/updates/manifest.json";
    private static final Gson GSON = new Gson();

    private final JFrame frame = new JFrame("Ralnobex");
    private final JProgressBar progress = new JProgressBar();
    /**
     * Written once by updateAndLaunch on the pool thread; volatile makes that write visible to any
     * other thread that reads the field.
     */
    private volatile UpdateManifest manifest;

    public static void main(String[] args) {
        // Builds the window on the Swing event thread; open then hands the network and file work
        // to a pool thread so the window keeps painting.
        SwingUtilities.invokeLater(() -> new Main().open());
    }

    private void open() {
        UIManager.put("ProgressBar.foreground", new Color(0x77, 0x27, 0xBE));
        UIManager.put("ProgressBar.background", new Color(0x11, 0x0E, 0x17));
        UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
        UIManager.put("ProgressBar.selectionBackground", Color.WHITE);

        final var logo = loadLogo();
        final var picture = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Without a logo the panel draws nothing, because it is non-opaque.
                if (logo == null)
                    return;
                // Paints on a copy of the Graphics so the interpolation hint does not leak into
                // other painting; the copy is disposed at the end.
                final var graphics = (Graphics2D) g.create();
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                // Scale the logo to fit the available area while keeping its aspect ratio.
                int availableWidth = getWidth() - 24;
                int availableHeight = getHeight() - 12;
                // Example: a 444x170 panel leaves 420x158; a 128x128 logo gets scale min(3.28,
                // 1.234) = 1.234, so it is drawn 158x158 at x = (444-158)/2 = 143, y = 6.
                double scale = Math.min((double) availableWidth / logo.getWidth(),
                    (double) availableHeight / logo.getHeight());
                int width = (int) Math.round(logo.getWidth() * scale);
                int height = (int) Math.round(logo.getHeight() * scale);
                int x = (getWidth() - width) / 2;
                int y = (getHeight() - height) / 2;
                graphics.drawImage(logo, x, y, width, height, null);
                graphics.dispose();
            }
        };
        // Non-opaque so the frame's fully transparent background shows through around the logo.
        picture.setOpaque(false);

        progress.setStringPainted(true);
        progress.setString("Checking for updates...");
        progress.setBorderPainted(false);
        progress.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        progress.setPreferredSize(new Dimension(440, 20));

        final var content = new JPanel(new BorderLayout(0, 12));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(22, 28, 24, 28));
        content.add(picture, BorderLayout.CENTER);
        content.add(progress, BorderLayout.SOUTH);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setUndecorated(true);
        frame.setBackground(new Color(0, 0, 0, 0));
        final var windowIcon = loadWindowIcon();
        // loadWindowIcon reads the same 128px resource as the logo; only if that fails are both
        // icons loaded, and loadImage then throws IllegalStateException on the event thread for a
        // missing file.
        if (windowIcon != null) {
            frame.setIconImage(windowIcon);
        } else {
            frame.setIconImages(
                List.of(
                    loadImage("/ralnobex_128.png"),
                    loadImage("/ralnobex_16.png")
                )
            );
        }
        frame.setContentPane(content);
        frame.setSize(500, 265);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Runs on the common pool; updateAndLaunch catches every Exception itself and reports it
        // through the dialog.
        CompletableFuture.runAsync(this::updateAndLaunch);
    }

    /**
     * The steps run in a fixed order: fetch, validate, launcher self-update, client update,
     * launch. Each step relies on the manifest being set and checked by the steps before it.
     */
    private void updateAndLaunch() {
        try {
            setProgress("Checking for updates...", true, 0, 0);
            this.manifest = fetchManifest(updateManifestUrl());
            validateManifest(manifest);
            // When an installer was started, the client is neither updated nor launched;
            // updateLauncher has already queued the exit.
            if (updateLauncher())
                return;

            final var jar = update();
            setProgress("Starting Ralnobex...", false, 100, 100);
            launch(jar);
            // The window is closed only after the client process has started.
            SwingUtilities.invokeLater(frame::dispose);
        } catch (final Exception ex) {
            logLauncherError(ex);
            SwingUtilities.invokeLater(() -> {
                progress.setIndeterminate(false);
                progress.setString("Update failed");
                JOptionPane.showMessageDialog(
                    frame,
                    ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage(),
                    "Unable to update Ralnobex",
                    JOptionPane.ERROR_MESSAGE
                );
                // Runs after the modal dialog returns, so the process ends with code 1 once the
                // user dismisses the error.
                System.exit(1);
            });
        }
    }

    /**
     * Returns a jar whose length and SHA-256 match the manifest, reusing an existing file when it
     * already matches and otherwise downloading to a .tmp file that is verified and then moved
     * into place.
     */
    private File update() throws Exception {
        final var directory = clientDirectory();
        // Named from the first 12 hex digits of the hash, lowercased; a hash beginning
        // "ABCDEF012345" gives "Ralnobex-abcdef012345.jar", so each build gets its own name.
        // validateManifest guarantees 64 hex digits, so the substring is in range.
        final var target = new File(
            directory,
            "Ralnobex-" + manifest.sha256().substring(0, 12).toLowerCase() + ".jar"
        );

        // The cheap length check runs first, so a mismatched file is not read through for hashing.
        if (target.isFile()
            && target.length() == manifest.size()
            && sha256(target.toPath()).equalsIgnoreCase(manifest.sha256())) {
            cleanOldClients(directory.toPath(), target.toPath());
            setProgress("Ralnobex is up to date", false, 100, 100);
            return target;
        }

        directory.mkdirs();
        final var temporary = new File(directory, target.getName() + ".tmp");
        final var connection = openHttpConnection(manifest.downloadUrl());
        // The server's declared length must equal the manifest size; a response with no length
        // reports -1 and also fails here.
        if (connection.getContentLengthLong() != manifest.size()) {
            throw new IOException("Update size differs from the manifest.");
        }

        long downloaded = 0L;
        try (var input = new BufferedInputStream(connection.getInputStream());
             var output = new BufferedOutputStream(new FileOutputStream(temporary))) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloaded += read;
                // Example: size 1,000,000 and 655,360 bytes read gives 65; min keeps the value at
                // 100 if more bytes arrive than declared. One progress event is posted per 64 KiB
                // chunk.
                final int percent = (int) Math.min(100L, downloaded * 100L / manifest.size());
                setProgress("Updating Ralnobex... " + percent + "%", false, percent, 100);
            }
        }

        // Catches a stream that ended before the declared size; the partial file is removed before
        // throwing.
        if (temporary.length() != manifest.size()) {
            Files.deleteIfExists(temporary.toPath());
            throw new EOFException("The update download ended early.");
        }

        setProgress("Verifying update...", true, 0, 0);
        if (!sha256(temporary.toPath()).equalsIgnoreCase(manifest.sha256())) {
            Files.deleteIfExists(temporary.toPath());
            throw new IOException("The downloaded client failed verification.");
        }

        try {
            // An atomic move means the jar at the target name is never seen half-written; file
            // systems that cannot do this fall back to a plain replacing move.
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Removes every other client jar, including the build that was replaced.
        cleanOldClients(directory.toPath(), target.toPath());
        return target;
    }

    /**
     * Returns true only after it has started an installer and queued the exit; it returns false
     * when no newer launcher is offered.
     */
    private boolean updateLauncher() throws Exception {
        final var current = launcherVersion();
        // "dev" comes from a missing Implementation-Version, so runs outside a packaged jar never
        // self-update.
        if (current.equals("dev")
            || manifest.launcherVersion() == null
            || !isNewerVersion(manifest.launcherVersion(), current)) {
            return false;
        }

        setProgress("Updating launcher...", false, 0, 100);
        final var directory = clientDirectory();
        directory.mkdirs();
        final var installer = new File(directory,
            "Ralnobex-Launcher-" + manifest.launcherVersion() + ".exe");
        final var temporary = new File(directory, installer.getName() + ".tmp");
        downloadVerified(
            manifest.launcherDownloadUrl(),
            manifest.launcherSize(),
            manifest.launcherSha256(),
            temporary,
            "Updating launcher..."
        );

        Files.move(temporary.toPath(), installer.toPath(), StandardCopyOption.REPLACE_EXISTING);
        setProgress("Starting launcher installer...", false, 100, 100);
        // The installer is started and not waited for; exit code 0 is then queued on the event
        // thread.
        new ProcessBuilder(installer.getAbsolutePath()).start();
        SwingUtilities.invokeLater(() -> {
            frame.dispose();
            System.exit(0);
        });
        return true;
    }

    /**
     * Same size check, streaming, progress and hash check as update uses, but with the expected
     * size, hash and label passed in. On success a verified file is left at temporary for the
     * caller to move.
     */
    private void downloadVerified(String url,
                                  long expectedSize,
                                  String expectedSha256,
                                  File temporary,
                                  String label) throws Exception {
        final var connection = openHttpConnection(url);
        if (connection.getContentLengthLong() != expectedSize) {
            throw new IOException("Update size differs from the manifest.");
        }

        long downloaded = 0L;
        try (var input = new BufferedInputStream(connection.getInputStream());
             var output = new BufferedOutputStream(new FileOutputStream(temporary))) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloaded += read;
                final int percent = (int) Math.min(100L, downloaded * 100L / expectedSize);
                setProgress(label + " " + percent + "%", false, percent, 100);
            }
        }

        if (temporary.length() != expectedSize) {
            Files.deleteIfExists(temporary.toPath());
            throw new EOFException("The update download ended early.");
        }
        if (!sha256(temporary.toPath()).equalsIgnoreCase(expectedSha256)) {
            Files.deleteIfExists(temporary.toPath());
            throw new IOException("The downloaded update failed verification.");
        }
    }

    /**
     * Deletion is best effort: a jar that cannot be deleted stays, and a failure to list the
     * directory is ignored. The glob matches only names ending in .jar, so .tmp files and
     * installers are kept.
     */
    private static void cleanOldClients(Path directory, Path active) {
        try (var clients = Files.newDirectoryStream(directory, "Ralnobex*.jar")) {
            for (final var client : clients) {
                // active is built from the same directory path, so it compares equal to the
                // stream's entry for that file.
                if (!client.equals(active)) {
                    try {
                        Files.deleteIfExists(client);
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Queued on the event thread because it is called from the worker. Maximum and value are
     * applied only in determinate mode, so indeterminate calls ignore those arguments.
     */
    private void setProgress(String text, boolean indeterminate, int value, int maximum) {
        SwingUtilities.invokeLater(() -> {
            progress.setIndeterminate(indeterminate);
            if (!indeterminate) {
                progress.setMaximum(maximum);
                progress.setValue(value);
            }
            progress.setString(text);
        });
    }

    private UpdateManifest fetchManifest(String url) throws IOException {
        final var connection = openHttpConnection(url);
        try (var reader = new InputStreamReader(
            connection.getInputStream(),
            StandardCharsets.UTF_8
        )) {
            // Gson returns null for an empty body, which is turned into an IOException here.
            final var result = GSON.fromJson(reader, UpdateManifest.class);
            if (result == null) {
                throw new IOException("The update server returned no manifest.");
            }
            return result;
        }
    }

    /**
     * getResponseCode sends the request, so an HTTP connection is already answered when returned.
     * With redirects off, any 3xx, like every other status outside 2xx, throws. The 30 s timeouts
     * cover the connect and each read.
     */
    private URLConnection openHttpConnection(String url) throws IOException {
        final var connection = new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (connection instanceof HttpURLConnection http) {
            http.setInstanceFollowRedirects(false);
            final int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Update server returned HTTP " + code + ".");
            }
        }
        return connection;
    }

    private void validateManifest(UpdateManifest manifest) throws IOException {
        // Every client and server field is required; fields absent from the JSON arrive as null or
        // 0, so a missing size or port fails here.
        if (manifest.protocol() != UPDATE_PROTOCOL
            || manifest.revision() != CLIENT_REVISION
            || manifest.version() == null || manifest.version().isBlank()
            || manifest.downloadUrl() == null || manifest.downloadUrl().isBlank()
            || manifest.size() <= 0
            || manifest.sha256() == null || !manifest.sha256().matches("(?i)[0-9a-f]{64}")
            || manifest.gameHost() == null || manifest.gameHost().isBlank()
            || manifest.cacheHost() == null || manifest.cacheHost().isBlank()
            || !validPort(manifest.gamePort()) || !validPort(manifest.cachePort())
            || manifest.rsaModulus() == null || !manifest.rsaModulus().matches("(?i)[0-9a-f]+")) {
            throw new IOException("The update server returned an invalid manifest.");
        }
        // The launcher fields are optional as a group: with no launcherVersion they are not
        // checked, but once it is present all of them must be valid.
        if (manifest.launcherVersion() != null
            && (!manifest.launcherVersion().matches("[0-9]+(?:\\.[0-9]+)*")
                || manifest.launcherSize() <= 0
                || manifest.launcherSha256() == null
                || !manifest.launcherSha256().matches("(?i)[0-9a-f]{64}")
                || manifest.launcherDownloadUrl() == null
                || manifest.launcherDownloadUrl().isBlank())) {
            throw new IOException("The update server returned invalid launcher metadata.");
        }
    }

    private void launch(File jar) throws IOException {
        final var java = resolveJavaBinary();
        // Checks the running JVM's java.version, not the binary that resolveJavaBinary returned.
        final int javaMajor = parseJavaMajorVersion(System.getProperty("java.version"));
        if (javaMajor < 21) {
            throw new IllegalStateException("Ralnobex requires Java 21 or newer.");
        }
        // Manifest values reach the client as system properties; the hex modulus is passed with a
        // 0x prefix.
        final var builder = new ProcessBuilder(
            java.getAbsolutePath(),
            "-Dchaotix.host=" + manifest.gameHost(),
            "-Dchaotix.port=" + manifest.gamePort(),
            "-Dchaotix.update.host=" + manifest.cacheHost(),
            "-Dchaotix.update.port=" + manifest.cachePort(),
            "-Dchaotix.rsa.modulus=0x" + manifest.rsaModulus(),
            "-jar",
            jar.getAbsolutePath()
        );
        // The child runs in the client directory and appends its combined output to launcher.log,
        // the same file logLauncherError writes. It is not waited for.
        builder.directory(jar.getParentFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(
            new File(jar.getParentFile(), "launcher.log")
        ));
        builder.start();
    }

    private static File clientDirectory() {
        final var local = System.getenv("LOCALAPPDATA");
        if (local != null && !local.isBlank()) {
            return new File(local, "Ralnobex");
        }
        return new File(System.getProperty("user.home"), ".ralnobex");
    }

    private static String updateManifestUrl() {
        // A system property beats the environment variable, which beats the default; blank values
        // count as unset and the chosen value is trimmed.
        String value = System.getProperty("ralnobex.update.url");
        if (value == null || value.isBlank()) {
            value = System.getenv("RALNOBEX_UPDATE_URL");
        }
        return value == null || value.isBlank() ? DEFAULT_MANIFEST_URL : value.trim();
    }

    private static boolean validPort(int port) {
        // Accepts 1 to 65535; 0, which an absent JSON field becomes, is rejected.
        return port > 0 && port <= 0xFFFF;
    }

    private static String launcherVersion() {
        final var version = Main.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? "dev" : version;
    }

    /**
     * Compares numeric parts left to right, treating missing parts as 0. "1.10" vs "1.9.3" is
     * newer because 10 > 9 at index 1; "1.2" vs "1.2.0" is not. A non-numeric part throws
     * NumberFormatException, which updateAndLaunch reports.
     */
    private static boolean isNewerVersion(String candidate, String current) {
        final var candidateParts = candidate.split("\\.");
        final var currentParts = current.split("\\.");
        int count = Math.max(candidateParts.length, currentParts.length);
        for (int i = 0; i < count; i++) {
            int candidatePart = i < candidateParts.length ? Integer.parseInt(candidateParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (candidatePart != currentPart) {
                return candidatePart > currentPart;
            }
        }
        return false;
    }

    private static String sha256(Path file) throws Exception {
        final var digest = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(file)) {
            final var buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Lowercase hex; callers compare with equalsIgnoreCase, so the manifest may use either
        // case.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static BufferedImage loadLogo() {
        try (var input = Main.class.getResourceAsStream("/ralnobex_128.png")) {
            // Null when the resource is absent, unreadable, or in a format ImageIO cannot decode.
            return input == null ? null : ImageIO.read(input);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static BufferedImage loadImage(String resource) {
        try (var input = Main.class.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Missing launcher icon " + resource);
            }
            return ImageIO.read(input);
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to load launcher icon " + resource, ex);
        }
    }

    private static Image loadWindowIcon() {
        final var icon = loadLogo();
        return icon == null || icon.getWidth() <= 0 ? null : icon;
    }

    private static File resolveJavaBinary() throws FileNotFoundException {
        final var executable = System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java";
        // Prefers the running JVM's own bin directory, then the first match in PATH order.
        final var bundled = new File(new File(System.getProperty("java.home"), "bin"), executable);
        if (bundled.isFile()) {
            return bundled;
        }

        final var path = System.getenv("PATH");
        if (path != null) {
            for (final var directory : path.split(File.pathSeparator)) {
                final var candidate = new File(directory, executable);
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        throw new FileNotFoundException("No Java runtime was found.");
    }

    private static int parseJavaMajorVersion(String version) {
        try {
            // "1.8.0_392" becomes "8.0_392" and gives 8; "21.0.2" gives 21; "22-ea" gives 22.
            // Anything unparseable gives -1, which fails the check against 21.
            final var normalized = version.startsWith("1.") ? version.substring(2) : version;
            return Integer.parseInt(normalized.split("[._-]")[0]);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static void logLauncherError(Exception exception) {
        final var directory = clientDirectory();
        directory.mkdirs();
        // Opens in append mode so earlier errors and client output are kept.
        try (var writer = new PrintWriter(new FileWriter(new File(directory, "launcher.log"), true))) {
            writer.println("Launcher error:");
            exception.printStackTrace(writer);
        } catch (IOException ignored) {
        }
    }

    /**
     * Gson fills the components by JSON field name; absent fields stay null or 0, and
     * validateManifest relies on that.
     */
    private record UpdateManifest(
        int protocol,
        int revision,
        String version,
        long size,
        String sha256,
        String downloadUrl,
        String gameHost,
        int gamePort,
        String cacheHost,
        int cachePort,
        String rsaModulus,
        String launcherVersion,
        long launcherSize,
        String launcherSha256,
        String launcherDownloadUrl
    ) {
    }
}
