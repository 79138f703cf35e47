/*
 * Exercises SignaturePolicy.start and probe in-process against JDK shared libraries, capturing
 * System.out for each test. Each natives line holds a lowercase hex SHA-256 of the library, a tab
 * and its path, and MainTest reuses this builder and library directory.
 */
package evreria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignaturePolicyTest {
    /**
     * The JDK's own lib directory supplies real .so files, so no fixtures are needed.
     */
    static final Path LIB = Path.of(System.getProperty("java.home"), "lib");

    @TempDir
    Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Autoflush makes each println visible in the buffer at once, which awaitOutput's polling
        // depends on.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    static Path natives(Path dir, Path... libraries) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (Path library : libraries) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(library));
            lines.append(HexFormat.of().formatHex(hash)).append('\t').append(library).append('\n');
        }
        return Files.writeString(dir.resolve("natives.txt"), lines);
    }

    String awaitOutput(String expected) throws InterruptedException {
        // Polls at most 250 times at 20 ms, about five seconds, then returns the output even if
        // expected never appeared, leaving the assertion to report it.
        for (int i = 0; i < 250 && !out.toString(StandardCharsets.UTF_8).contains(expected); i++) {
            Thread.sleep(20);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void preloadsAllThenEnablesPolicyAndLoadsProbe() throws Throwable {
        Path natives = natives(dir, LIB.resolve("libj2gss.so"), LIB.resolve("libj2pkcs11.so"));
        SignaturePolicy.start(natives, "libj2pkcs11.so", LIB.resolve("libjaas.so").toString());
        String printed = awaitOutput("PROBE");
        assertTrue(printed.contains("Önceden yüklenen native: 2 / 2"), printed);
        assertTrue(printed.contains("Microsoft imzası politikası: açık"), printed);
        assertTrue(printed.contains("PROBE loaded: " + LIB.resolve("libjaas.so")), printed);
    }

    @Test
    void changedNativeIsRefusedAndNotLoaded() throws Exception {
        Path copy = Files.copy(LIB.resolve("libsctp.so"), dir.resolve("changed.so"));
        Path natives = natives(dir, copy);
        // The hash was recorded before this single byte was appended, so the file no longer
        // matches.
        Files.write(copy, new byte[]{0}, java.nio.file.StandardOpenOption.APPEND);
        Exception error = assertThrows(IllegalStateException.class, () -> SignaturePolicy.start(natives, "", null));
        assertTrue(error.getMessage().contains("changed.so"), error.getMessage());
        // /proc/self/maps lists files mapped into this JVM, so the copy's absence shows it was
        // never loaded.
        assertFalse(Files.readString(Path.of("/proc/self/maps")).contains(copy.toString()));
    }

    @Test
    void unloadableNativeIsCountedAndNamed() throws Throwable {
        Path broken = Files.writeString(dir.resolve("broken.so"), "no library");
        // A file that fails to load does not make start throw; it is counted as 0 of 1 and named.
        SignaturePolicy.start(natives(dir, broken), "", null);
        String printed = awaitOutput("politikası");
        assertTrue(printed.contains("Önceden yüklenen native: 0 / 1"), printed);
        assertTrue(printed.contains("Önceden yüklenemedi: broken.so"), printed);
    }

    @Test
    void probeOfNoLibraryIsBlocked() throws Exception {
        Path text = Files.writeString(dir.resolve("probe.so"), "no library");
        // probe is called directly, and its output is checked at once without polling.
        SignaturePolicy.probe(text.toString());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("PROBE blocked: " + text), out.toString());
    }
}
