/*
 * Unpacks the AAR libraries under target/aars into the build, then runs aapt over the app's
 * resources and those of the main AARs, and writes a properties file for the tests. It handles
 * each main AAR and then each test AAR, in sorted file order. For each one it extracts the archive
 * and copies the classes of its jars into target/classes or target/test-classes. For main AARs
 * only, it also rewrites short id tags in the values XML, adds the res directory as a further -S
 * and collects the manifest package. aapt must exit with 0 before the properties file is written.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Aars {
    /**
     * Captures the first package attribute value of an AAR manifest.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches a self-closing id element such as <id name="x"/>, which the loop below rewrites as
     * <item type="id" name="x"/>.
     */
    static final Pattern SHORT_ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target").toAbsolutePath();
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        // Insertion-ordered, so each package appears once and in sorted AAR order, even when two
        // AARs share one.
        Set<String> packages = new LinkedHashSet<>();
        for (String kind : List.of("main", "test")) {
            Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            for (Path aar : list(target.resolve("aars/" + kind))) {
                // The suffix is dropped, so foo-1.0.aar unpacks into aars/unpacked/foo-1.0.
                Path dir = target.resolve("aars/unpacked/" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
                unzip(Files.newInputStream(aar), dir);
                // The filter below skips entries that are not .jar files, and a classes.jar that
                // does not exist.
                List<Path> jars = new ArrayList<>(list(dir.resolve("libs")));
                jars.add(dir.resolve("classes.jar"));
                for (Path jar : jars) {
                    if (jar.toString().endsWith(".jar") && Files.isRegularFile(jar)) unzip(Files.newInputStream(jar), classes);
                }
                Path res = dir.resolve("res");
                if (kind.equals("main") && Files.isDirectory(res)) {
                    for (Path values : list(res)) {
                        // Only directories such as values or values-v21 are rewritten.
                        if (!values.getFileName().toString().startsWith("values")) continue;
                        for (Path xml : list(values)) {
                            String text = Files.readString(xml);
                            String fixed = SHORT_ID.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                            if (!fixed.equals(text)) Files.writeString(xml, fixed);
                        }
                    }
                    cmd.add("-S");
                    cmd.add(res.toString());
                    Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // For packages a.b and c.d this gives "a.b:c.d", so aapt generates R classes under
            // those packages too.
            cmd.add(String.join(":", packages));
        }
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // A failed aapt run stops the build before the properties file is written.
        if (code != 0) throw new IllegalStateException("aapt failed with exit code " + code);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.daldalia.linghang\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory, such as an absent aars/test or libs, gives an empty list instead of
        // an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting keeps the order of the -S arguments and packages the same from run to run.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // After normalizing, a name that climbs out with .. no longer starts with the
                // target directory and is skipped; every module-info.class is skipped as well.
                if (!out.startsWith(to) || e.getName().endsWith("module-info.class")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry; REPLACE_EXISTING lets a later jar overwrite a
                    // class an earlier one wrote at the same path.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
