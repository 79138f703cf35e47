package evreria;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

final class SignaturePolicy {
    private static final int PROCESS_SIGNATURE_POLICY = 8;
    private static final int MICROSOFT_SIGNED_ONLY = 0x1;
    private static final int PROCESS_EXTENSION_POINT_DISABLE_POLICY = 6;
    private static final int PROCESS_IMAGE_LOAD_POLICY = 10;
    private static final int PASSES = 8;
    private static final int LOAD_WITH_ALTERED_SEARCH_PATH = 0x8;
    private static final long AWAIT_MILLIS = 120_000;

    private SignaturePolicy() {
    }

    static void start(Path natives, String modules, String probe) throws Throwable {
        Class.forName("com.sun.jna.Native");
        Arena arena = Arena.ofAuto();
        Linker linker = Linker.nativeLinker();
        SymbolLookup kernel32 = SymbolLookup.libraryLookup("kernel32.dll", arena);
        MethodHandle loadLibrary = linker.downcallHandle(
                kernel32.find("LoadLibraryExW").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT));
        MethodHandle getModuleHandle = linker.downcallHandle(
                kernel32.find("GetModuleHandleA").orElseThrow(),
                FunctionDescriptor.of(ADDRESS, ADDRESS));
        hardenAgainstInjection(linker, kernel32, arena);
        preload(natives, arena, loadLibrary);
        Thread thread = new Thread(() -> enableWhenLoaded(linker, kernel32, arena, getModuleHandle, modules, probe),
                "melonya-signature-policy");
        thread.setDaemon(true);
        thread.start();
    }

    private static void hardenAgainstInjection(Linker linker, SymbolLookup kernel32, Arena arena) {
        try {
            // Eski eklenti noktalarindan (ornegin AppInit DLL'leri) yuklemeyi kapat.
            MethodHandle setPolicy = linker.downcallHandle(
                    kernel32.find("SetProcessMitigationPolicy").orElseThrow(),
                    FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_LONG));
            MemorySegment disable = arena.allocate(4);
            disable.set(JAVA_INT, 0, 1); // DisableExtensionPoints
            if ((int) setPolicy.invokeExact(PROCESS_EXTENSION_POINT_DISABLE_POLICY, disable, 4L) == 0) {
                System.out.println("Extension-point mitigation uygulanamadı");
            }

            // Uzak (UNC) ve dusuk butunluklu imajlarin yuklenmesini engelle.
            MemorySegment image = arena.allocate(4);
            image.set(JAVA_INT, 0,
                    (1 << 0)  // NoRemoteImages     (UNC)
                            | (1 << 1)); // NoLowMandatoryLabelImages (dusuk butunluk)
            if ((int) setPolicy.invokeExact(PROCESS_IMAGE_LOAD_POLICY, image, 4L) == 0) {
                System.out.println("Image-load mitigation uygulanamadı");
            }
        } catch (Throwable error) {
            System.out.println("Enjeksiyon mitigation'ları uygulanamadı: " + error);
        }
    }

    private static void enableWhenLoaded(Linker linker, SymbolLookup kernel32, Arena arena,
                                         MethodHandle getModuleHandle, String modules, String probe) {
        try {
            long deadline = System.currentTimeMillis() + AWAIT_MILLIS;
            for (String module : modules.split(",")) {
                while (!module.isBlank() && !isLoaded(getModuleHandle, arena, module.trim())) {
                    if (System.currentTimeMillis() >= deadline) {
                        break; // runtime modulu yuklenmeden de enforce etmeye calis
                    }
                    Thread.sleep(20);
                }
            }
            enable(linker, kernel32, arena);
            System.out.println("Microsoft imzası politikası: açık");
            if (probe != null) {
                probe(probe);
            }
        } catch (Throwable error) {
            // Politika acilamazsa sureci sonlandir.
            System.out.println("Microsoft imzası politikası açılamadı, oyun kapatılıyor: " + error);
            Runtime.getRuntime().halt(1);
        }
    }

    private static void enable(Linker linker, SymbolLookup kernel32, Arena arena) throws Throwable {
        MethodHandle setPolicy = linker.downcallHandle(
                kernel32.find("SetProcessMitigationPolicy").orElseThrow(),
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_LONG));
        MethodHandle getPolicy = linker.downcallHandle(
                kernel32.find("GetProcessMitigationPolicy").orElseThrow(),
                FunctionDescriptor.of(JAVA_INT, JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG));

        MemorySegment input = arena.allocate(4);
        input.set(JAVA_INT, 0, MICROSOFT_SIGNED_ONLY);
        if ((int) setPolicy.invokeExact(PROCESS_SIGNATURE_POLICY, input, 4L) == 0) {
            throw new IllegalStateException("Microsoft imzası politikası etkinleştirilemedi");
        }

        // Politikanin gercekten etkin oldugunu Windows'tan geri okuyarak dogrula.
        MemorySegment state = arena.allocate(4);
        boolean known = (int) getPolicy.invokeExact(-1L, PROCESS_SIGNATURE_POLICY, state, 4L) != 0;
        if (!known || (state.get(JAVA_INT, 0) & MICROSOFT_SIGNED_ONLY) == 0) {
            throw new IllegalStateException("Microsoft imzası politikası Windows'ta doğrulanamadı");
        }
    }

    static void probe(String path) {
        try {
            System.load(path);
            System.out.println("PROBE loaded: " + path);
        } catch (UnsatisfiedLinkError error) {
            System.out.println("PROBE blocked: " + path + " (" + error.getMessage() + ")");
        }
    }

    private static boolean load(MethodHandle loadLibrary, Arena arena, Path path) throws Throwable {
        byte[] bytes = (path + "\u0000").getBytes(StandardCharsets.UTF_16LE);
        MemorySegment name = arena.allocate(bytes.length);
        name.copyFrom(MemorySegment.ofArray(bytes));
        return ((MemorySegment) loadLibrary.invokeExact(name, MemorySegment.NULL, LOAD_WITH_ALTERED_SEARCH_PATH))
                .address() != 0;
    }

    private static void preload(Path natives, Arena arena, MethodHandle loadLibrary) throws Throwable {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(natives)) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                entries.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
            }
        }
        int total = entries.size();
        for (int pass = 0; pass < PASSES && !entries.isEmpty(); pass++) {
            List<String[]> retry = new ArrayList<>();
            for (String[] entry : entries) {
                Path path = Path.of(entry[1]);
                if (!sha256(path).equals(entry[0])) {
                    throw new IllegalStateException("Yerel native değişmiş, oyun başlatılmadı: " + path.getFileName());
                }
                if (!load(loadLibrary, arena, path)) {
                    retry.add(entry);
                }
            }
            if (retry.size() == entries.size()) {
                break;
            }
            entries = retry;
        }
        System.out.println("Önceden yüklenen native: " + (total - entries.size()) + " / " + total);
        for (String[] entry : entries) {
            System.out.println("Önceden yüklenemedi: " + Path.of(entry[1]).getFileName());
        }
    }

    private static boolean isLoaded(MethodHandle getModuleHandle, Arena arena, String name) throws Throwable {
        return ((MemorySegment) getModuleHandle.invokeExact(arena.allocateFrom(name))).address() != 0;
    }

    private static String sha256(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
