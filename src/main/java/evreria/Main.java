/*
 * Starts the signature policy from the natives file, the module list and the evreria.probe
 * property, then calls the named game class's main reflectively with the arguments after the
 * third.
 */
package evreria;

import java.nio.file.Path;
import java.util.Arrays;

public final class Main {
    private Main() {
    }

    /** evreria.Main &lt;natives dosyasi&gt; &lt;moduller, virgulle&gt; &lt;oyun ana sinifi&gt; [oyun argumanlari...] */
    public static void main(String[] args) throws Throwable {
        try {
            SignaturePolicy.start(Path.of(args[0]), args[1], System.getProperty("evreria.probe"));
        } catch (IllegalStateException error) {
            // A refused start prints its message and exits with status 1, so the game class is
            // never loaded.
            System.out.println(error.getMessage());
            System.exit(1);
        }
        Class.forName(args[2]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
    }
}
