/*
 * Gathers each AAR's classes into the class output folders and collects its resource folder and
 * manifest package name, then passes both lists to one aapt run whose outputs the properties file
 * points at. The steps in main must run in order: unpacking and fixIds have to finish before aapt
 * starts, because aapt reads the rewritten values files. unzip and jars are shared helpers, and
 * unzip closes the stream it is given.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (JDK only): unpacks the AARs that dependency:copy-dependencies left in
 * target/aar/&lt;scope&gt;, puts their classes into target/classes (test scope: target/test-classes),
 * runs Debian's aapt over src/main/res and every AAR's res to make R and the resource package, and
 * writes the test_config.properties through which Robolectric finds the compiled app.
 *
 * Usage: java tools/AndroidBuild.java &lt;project dir&gt; &lt;framework-res.apk&gt;
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Scopes are handled in this order. A later AAR overwrites files of the same name from an
        // earlier one, because unzip replaces existing files.
        for (String scope : new String[]{"compile", "runtime", "test"}) {
            File[] aars = target.resolve("aar").resolve(scope).toFile().listFiles();
            // listFiles returns null when the scope folder does not exist, so that scope is
            // skipped.
            if (aars == null) continue;
            Path classes = target.resolve("test".equals(scope) ? "test-classes" : "classes");
            for (File aar : aars) {
                // For example, foo-1.0.aar unpacks into aar-unpacked/foo-1.0. replace removes
                // every ".aar" in the name, not only the suffix.
                Path dir = target.resolve("aar-unpacked").resolve(aar.getName().replace(".aar", ""));
                unzip(Files.newInputStream(aar.toPath()), dir);
                for (File jar : jars(dir)) unzip(Files.newInputStream(jar.toPath()), classes);
                Path res = dir.resolve("res");
                // Test-scope AARs only contribute classes. Their resources never reach aapt.
                if (!"test".equals(scope) && Files.isDirectory(res)) {
                    fixIds(res);
                    resDirs.add(res.toString());
                    String m = Files.readString(dir.resolve("AndroidManifest.xml"));
                    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    // Only the first package attribute found is used. If none matches, the res
                    // folder is still added but no extra package is recorded.
                    if (pm.find()) packages.add(pm.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // Resource folders from AARs follow the project's src/main/res. Because of
        // --auto-add-overlay, they can add resources that the project folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[1], "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The packages are joined with colons so that aapt also writes an R class for each library
        // package.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Because of waitFor, a nonzero exit stops the build before the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.jaldaza.goitstudio\n");
    }

    /**
     * Returns classes.jar first, followed by any jars in libs, in listFiles order.
     */
    private static List<File> jars(Path dir) {
        List<File> out = new ArrayList<>();
        File main = dir.resolve("classes.jar").toFile();
        if (main.isFile()) out.add(main);
        File[] libs = dir.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (libs != null) out.addAll(List.of(libs));
        return out;
    }

    /** aapt1 does not read the aapt2 shorthand {@code <id name="..."/>}. */
    private static void fixIds(Path res) throws IOException {
        File[] dirs = res.toFile().listFiles((d, n) -> n.startsWith("values"));
        if (dirs == null) return;
        for (File d : dirs) {
            File[] xmls = d.listFiles((x, n) -> n.endsWith(".xml"));
            if (xmls == null) continue;
            for (File x : xmls) {
                String s = Files.readString(x.toPath(), StandardCharsets.UTF_8);
                // For example, <id name="foo" /> becomes <item type="id" name="foo"/>.
                String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // A file is rewritten only when something was replaced.
                if (!t.equals(s)) Files.writeString(x.toPath(), t, StandardCharsets.UTF_8);
            }
        }
    }

    private static void unzip(InputStream raw, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as ../x, is skipped.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Copying stops at the end of the current entry, because that is where
                // ZipInputStream's read reports end of stream.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
