/*
 * Turns the AAR lists that Maven resolved into compile inputs and an R class. main merges both
 * lists, then unpacks each AAR once under target/aar/<name> and expands its jars into
 * target/classes, or into target/test-classes for test-only AARs; marker files make each of these
 * steps run once. Only runtime AARs contribute their non-empty res folder and, when their R.txt is
 * non-empty, their manifest package to the aapt call. aapt is skipped when target/resources.ap_ is
 * no older than the manifest, app res, assets and runtime list, and the R sources already exist.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks the AAR libraries that Maven resolved,
 * puts their classes on the compile and test class paths, and runs Debian's aapt over the
 * app's resources and theirs to make R.
 *
 * Arguments: base directory, runtime AAR list file, test AAR list file.
 */
public class PrepareAars {
    /**
     * Framework resource package given to aapt with -I, so the app's resources can refer to
     * android: resources.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<Path> main = readList(Paths.get(args[1]));
        List<Path> test = readList(Paths.get(args[2]));
        // An AAR found in both lists is kept once, at its runtime position; main.contains later
        // decides whether its classes go to classes or test-classes.
        List<Path> all = new ArrayList<>(main);
        for (Path p : test) {
            if (!all.contains(p)) {
                all.add(p);
            }
        }
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        long newest = 0;
        for (Path aar : all) {
            // Only a trailing .aar is cut, so foo-1.0.aar unpacks to target/aar/foo-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            // The .done file is created only after unzip and fixIds finish, so a run that stops
            // partway unpacks the AAR again next time.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(Files.newInputStream(aar), dir);
                fixIds(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path classesOut = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                    s.forEach(jars::add);
                }
            }
            // The marker lives inside the output folder, so cleaning target/classes also removes
            // it and the jars are expanded again.
            Path marker = classesOut.resolve(".aar-" + name);
            if (!Files.exists(marker)) {
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        unzip(Files.newInputStream(jar), classesOut);
                    }
                }
                // Needed when no jar existed, since then unzip never created the folder and the
                // marker could not be written.
                Files.createDirectories(classesOut);
                Files.createFile(marker);
            }
            // Test-only AARs stop here: their resources and packages are not given to aapt.
            if (!main.contains(aar)) {
                continue;
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                try (java.util.stream.Stream<Path> s = Files.list(res)) {
                    // An empty res folder is not passed as -S.
                    if (s.findAny().isPresent()) {
                        resDirs.add(res.toString());
                    }
                }
            }
            Path rtxt = dir.resolve("R.txt");
            // An AAR with a non-empty R.txt declares resources, so its manifest package goes to
            // --extra-packages and aapt writes an R class for that package too; each package is
            // added once.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path apk = target.resolve("resources.ap_");
        // newest is the latest modification time, in milliseconds, of any file under these paths
        // and of the runtime list file; a missing path counts as 0.
        newest = Math.max(newest(manifest), Math.max(newest(appRes), newest(assets)));
        newest = Math.max(newest, newest(Paths.get(args[1])));
        // Example: if resources.ap_ was written at 1000, the newest input at 900, and
        // generated-sources/r exists, the method returns without running aapt.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() >= newest
                && Files.exists(target.resolve("generated-sources/r"))) {
            return;
        }
        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        // -f overwrites existing output, -m makes aapt create package folders under the -J folder,
        // and -M names the app manifest whose package gets the main R class.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK));
        if (Files.isDirectory(appRes)) {
            cmd.add("-S");
            cmd.add(appRes.toString());
        }
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(Arrays.asList("-J", rOut.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // On failure the package file is deleted so the timestamp check above cannot skip the next
        // run.
        if (p.waitFor() != 0) {
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed");
        }
    }

    private static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        // The text is split on the platform path separator, and any entry not ending in .aar, such
        // as a jar or empty text, is dropped.
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        for (String s : text.split(File.pathSeparator)) {
            if (s.endsWith(".aar")) {
                list.add(Paths.get(s));
            }
        }
        return list;
    }

    private static long newest(Path path) throws IOException {
        if (!Files.exists(path)) {
            return 0;
        }
        try (java.util.stream.Stream<Path> s = Files.walk(path)) {
            // Files.walk includes the starting path itself, so a single file such as the manifest
            // gives its own time.
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path would land outside dir are skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Existing files are replaced, so expanding over an earlier run's output
                    // works.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt v1 does not know aapt2's short id declaration. */
    private static void fixIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (java.util.stream.Stream<Path> s = Files.walk(res)) {
            // Only .xml files whose parent folder name starts with values, such as values or
            // values-night, are rewritten.
            for (Path f : (Iterable<Path>) s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                // Example: <id name="foo"/> becomes <item type="id" name="foo"/>; a file with no
                // match is not rewritten, so its modification time stays.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) {
                    Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }
}
