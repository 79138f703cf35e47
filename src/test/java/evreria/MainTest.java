/*
 * Runs Main in a child JVM and checks both outcomes end to end: a matching hash lets the policy
 * start and Game run, while a wrong hash stops before Game.
 */
package evreria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    static final Path LIB = SignaturePolicyTest.LIB;

    @TempDir
    Path dir;

    /**
     * Uses this JVM's class path, so Game must be on it, and passes libj2pcsc.so as the module
     * list and its full path as Game's only argument.
     */
    static Process run(Path natives) throws Exception {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-Dstdout.encoding=UTF-8",
                "-Devreria.probe=" + LIB.resolve("libjaas.so"), "-cp", System.getProperty("java.class.path"),
                "evreria.Main", natives.toString(), "libj2pcsc.so", "Game", LIB.resolve("libj2pcsc.so").toString())
                .redirectErrorStream(true).start();
    }

    @Test
    void startsPolicyThenHandsOverToGame() throws Exception {
        Process process = run(SignaturePolicyTest.natives(dir, LIB.resolve("libj2gss.so")));
        // Output is read to the end before waitFor, with stderr merged in.
        String printed = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, process.waitFor(), printed);
        // With (?s) the dot spans newlines, so this order is required: native count, policy,
        // probe, then the game's line.
        assertTrue(printed.matches("(?s).*native: 1 / 1.*politikası: açık.*PROBE loaded.*Oyun.*"), printed);
    }

    @Test
    void changedNativeEndsBeforeGame() throws Exception {
        // Sixty-four zeros give a digest that differs from the library's hash.
        Path natives = Files.writeString(dir.resolve("natives.txt"), "0".repeat(64) + "\t" + LIB.resolve("libj2gss.so"));
        Process process = run(natives);
        String printed = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(1, process.waitFor(), printed);
        assertTrue(printed.contains("oyun başlatılmadı: libj2gss.so"), printed);
        assertFalse(printed.contains("Oyun"), printed);
    }
}
