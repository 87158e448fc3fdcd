package cfca.svs.api;

import cfca.svs.api.test.Demo;
import stubserver.SignServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Test helper: starts the server stand-in once for all tests, on a free port, and hands out the
 * shipped settings pointed at it.
 */
public final class StandIn {

    private static Path dir;
    private static ServerSocket server;
    private static SignServer other;

    public static synchronized Path dir() throws Exception {
        if (server == null) {
            dir = Files.createTempDirectory("stand-in");
            server = new SignServer(dir.resolve("certs").toFile()).start(0);
        }
        return dir;
    }

    /** A certificate file the stand-in wrote, e.g. "rsa-service.cer". */
    public static Path cert(String name) throws Exception {
        return dir().resolve("certs").resolve(name);
    }

    /** A certificate file in the Base64 form Demo sends (Demo.certCodingChange). */
    public static String base64(Path certFile) throws Exception {
        return Demo.certCodingChange(Files.readAllBytes(certFile));
    }

    /** The certificate file of the same name from a second stand-in, whose CA is another. */
    public static synchronized Path otherCert(String name) throws Exception {
        if (other == null) {
            other = new SignServer(dir().resolve("other").toFile());
        }
        return dir.resolve("other").resolve(name);
    }

    /** The shipped config.properties, pointed at the stand-in; overrides come as key, value pairs. */
    public static Properties settings(String... overrides) throws Exception {
        Path certs = dir().resolve("certs");
        Properties settings = new Properties();
        try (InputStream in = StandIn.class.getResourceAsStream("/config.properties")) {
            settings.load(in);
        }
        settings.setProperty("port", String.valueOf(server.getLocalPort()));
        settings.setProperty("srcFilePath", Paths.get(settings.getProperty("srcFilePath")).toAbsolutePath().toString());
        settings.setProperty("signFilePath", dir.resolve("sign.txt").toString());
        for (String key : new String[] {"uploadCertFilePath", "replaceCertFilePath"}) {
            settings.setProperty(key, certs.resolve(Paths.get(settings.getProperty(key)).getFileName()).toString());
        }
        for (int i = 0; i < overrides.length; i += 2) {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        return settings;
    }

    /** Writes the settings as a client.ini and loads it as a library caller does. */
    public static void load(String... overrides) throws Exception {
        Properties settings = settings(overrides);
        Path iniDir = Files.createTempDirectory(dir(), "ini");
        try (OutputStream out = Files.newOutputStream(iniDir.resolve(ClientEnvironment.CLIENT_FILE))) {
            settings.store(out, null);
        }
        ClientEnvironment.initClientEnvironment(iniDir.toString());
    }
}
