import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run from the pom: unpacks the AARs that maven-dependency-plugin copied to
 * target/aars, puts their classes on the class path (androidx.test ones in target/test-aar-classes,
 * which surefire adds to the test class path) and runs Debian's aapt over src/main/res and the AARs' res/, which writes R classes to
 * target/generated-sources/r and the resources package to target/resources.ap_.
 * Argument: the framework-res.apk to compile against.
 */
public class AndroidResources {

    /** Library packages whose classes read their own R. */
    static final String EXTRA_PACKAGES = "android.support.v7.appcompat:android.support.coordinatorlayout:"
            + "android.support.v7.recyclerview:android.support.compat";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get("target");
        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[0], "-S", "src/main/res",
                "--extra-packages", EXTRA_PACKAGES,
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString()));
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            unzip(Files.newInputStream(aar), dir);
            Path classes = target.resolve(name.startsWith("androidx.test") ? "test-aar-classes" : "classes");
            if (Files.exists(dir.resolve("classes.jar"))) {
                unzip(Files.newInputStream(dir.resolve("classes.jar")), classes);
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                aapt.add("-S");
                aapt.add(dir.resolve("res").toString());
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
