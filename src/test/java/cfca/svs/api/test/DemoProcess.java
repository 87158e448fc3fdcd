package cfca.svs.api.test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: runs Demo as its own program, with the given settings as the config.properties
 * first on its class path, and types its menu answers on standard input.
 */
final class DemoProcess implements AutoCloseable {

    private final Path configDir;
    private final Process process;
    private final Writer input;
    private final StringBuffer output = new StringBuffer();

    DemoProcess(Properties settings) throws Exception {
        configDir = Files.createTempDirectory("demo-config");
        settings(settings);
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8",
                "-cp", configDir + File.pathSeparator + classPath, Demo.class.getName())
                .redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // the program ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Writes the config.properties that Demo loads at start and on menu 66. */
    void settings(Properties settings) throws Exception {
        try (OutputStream out = Files.newOutputStream(configDir.resolve("config.properties"))) {
            settings.store(out, null);
        }
    }

    void type(String... lines) throws Exception {
        for (String line : lines) {
            input.write(line + "\n");
        }
        input.flush();
    }

    /** Waits until the output holds text count times. */
    void await(String text, int count) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (occurrences(text) < count) {
            if (System.currentTimeMillis() > end || !process.isAlive() && occurrences(text) < count) {
                fail("no " + count + " x '" + text + "' in:\n" + output);
            }
            Thread.sleep(50);
        }
    }

    private int occurrences(String text) {
        return output.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Types 99 and returns all the output once the program has exited. */
    String exit() throws Exception {
        type("99");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output::toString);
        return output.toString();
    }

    /** Ends the program if it is still running. */
    public void close() {
        process.destroyForcibly();
    }
}
