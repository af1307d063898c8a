// Stand-in for the update server, an outside program. On 127.0.0.1 (port 7305, or -Dport=N) it serves the
// launcher's manifest at /updates/manifest.json, the game client jar, packed at start from stubs/Client.java,
// and, when given an installer file and its version, that installer too.
// Start from the project root: java stubs/UpdateServer.java [INSTALLER VERSION]
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.spi.ToolProvider;

public final class UpdateServer {
    private static final int GAME_PORT = 7306;
    private static final int CACHE_PORT = 7307;

    public static void main(String[] args) throws Exception {
        final int port = Integer.getInteger("port", 7305);
        final var base = "http://127.0.0.1:" + port + "/updates/";
        final var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        final var keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        final var modulus = ((RSAPublicKey) keys.generateKeyPair().getPublic()).getModulus().toString(16);
        final var client = packClient();
        final var manifest = new StringBuilder()
            .append("{\"protocol\":1,\"revision\":241,\"version\":\"1.0\"")
            .append(",\"size\":").append(client.length)
            .append(",\"sha256\":\"").append(sha256(client)).append('"')
            .append(",\"downloadUrl\":\"").append(base).append("client.jar\"")
            .append(",\"gameHost\":\"127.0.0.1\",\"gamePort\":").append(GAME_PORT)
            .append(",\"cacheHost\":\"127.0.0.1\",\"cachePort\":").append(CACHE_PORT)
            .append(",\"rsaModulus\":\"").append(modulus).append('"');
        serve(server, "/updates/client.jar", client);

        if (args.length == 2) {
            final var installer = Files.readAllBytes(Path.of(args[0]));
            final var name = "Ralnobex-Launcher-" + args[1] + ".exe";
            manifest.append(",\"launcherVersion\":\"").append(args[1]).append('"')
                .append(",\"launcherSize\":").append(installer.length)
                .append(",\"launcherSha256\":\"").append(sha256(installer)).append('"')
                .append(",\"launcherDownloadUrl\":\"").append(base).append(name).append('"');
            serve(server, "/updates/" + name, installer);
        }
        serve(server, "/updates/manifest.json", manifest.append('}').toString().getBytes());
        server.start();
        System.out.println("Update server ready at " + base + "manifest.json");
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (var output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    private static byte[] packClient() throws Exception {
        final var folder = Files.createTempDirectory("stub-client");
        final var jar = folder.resolve("client.jar").toString();
        run("javac", "-d", folder.toString(), "stubs/Client.java");
        run("jar", "--create", "--file", jar, "--main-class", "Client", "-C", folder.toString(), "Client.class");
        return Files.readAllBytes(Path.of(jar));
    }

    private static void run(String tool, String... args) {
        if (ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args) != 0) {
            throw new IllegalStateException(tool + " failed");
        }
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
