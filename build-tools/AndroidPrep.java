// Build step run by Maven (exec-maven-plugin, JDK single-file launch) in generate-sources:
// unpacks the classes of the AAR dependencies onto the class paths, runs Debian's aapt v1 to make
// R.java and the resource APK, compiles the libraries' R classes and writes Robolectric's config.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidPrep {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Each argument must be key=value and is split at its first '=', so a value may itself
        // contain '='; an argument without '=' makes substring throw.
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        Path classes = Paths.get(a.get("classes")), testClasses = Paths.get(a.get("testClasses"));
        Path work = Paths.get(a.get("work")), rOut = Paths.get(a.get("rOut"));
        Path res = Paths.get(a.get("res")), assets = Paths.get(a.get("assets")), manifest = Paths.get(a.get("manifest"));
        List<Path> aarMain = list(a.get("aarMain")), aarTest = list(a.get("aarTest"));
        Files.createDirectories(work);

        // The stamp hashes the arguments plus the path, size and modification time of every input
        // file, so touching any AAR, resource or asset file forces a full rerun.
        String stamp = stamp(args, aarMain, aarTest, res, assets, manifest);
        Path stampFile = work.resolve("prep.stamp"), marker = classes.resolve("META-INF/android-prep.marker");
        // All three outputs must also still exist: a clean that wipes the class or
        // generated-source directories but keeps the work directory would otherwise leave a
        // matching stamp with nothing built.
        if (Files.exists(stampFile) && Files.exists(marker) && Files.exists(rOut)
                && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[android-prep] up to date");
            return;
        }

        // Classes from every AAR land in one directory with REPLACE_EXISTING, so when two AARs
        // ship the same class file, the one unpacked later wins.
        for (Path aar : aarMain) unpackClasses(aar, classes);
        for (Path aar : aarTest) unpackClasses(aar, testClasses);

        // Library resources, sorted by AAR file name, with <id name="x"/> made aapt v1 friendly.
        Path aarsRes = work.resolve("aars");
        // Cleared first so resources of an AAR dropped from the dependency list do not linger as
        // an -S directory.
        deleteTree(aarsRes);
        List<Path> libRes = new ArrayList<>();
        List<String> extraPackages = new ArrayList<>();
        List<Path> sorted = new ArrayList<>(aarMain);
        // Sorting fixes the order of the -S arguments and of the extra packages, so aapt sees the
        // same input from run to run.
        sorted.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path aar : sorted) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarsRes.resolve(name).resolve("res");
            boolean hasRes = false;
            String pkg = null, rTxt = "";
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        // Only the first package attribute in the manifest text is taken; a
                        // manifest without one leaves pkg null, and that library gets no R class
                        // of its own.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).trim();
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        // The leading "res/" is dropped so each AAR's resources form a standard
                        // res tree under work/aars/<name>/res.
                        Path out = dir.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        // Only XML under a values directory is rewritten, turning <id name=...>
                        // into <item type="id" name=...>.
                        if (n.endsWith(".xml") && n.contains("/values")) {
                            String t = new String(b, StandardCharsets.UTF_8).replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                            t = t.replaceAll("(<item type=\"id\" name=\"[^\"]*\"\\s*)/>", "$1/>");
                            b = t.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, b);
                        hasRes = true;
                    }
                }
            }
            if (hasRes) libRes.add(dir);
            // A library gets its own R class only when it has both a manifest package and a
            // non-empty R.txt; a package already listed is not added twice.
            if (pkg != null && !rTxt.isEmpty() && !extraPackages.contains(pkg)) extraPackages.add(pkg);
        }

        // Built before the main aapt call because it is passed as a second -I next to
        // framework-res.apk.
        Path extraApk = frameworkExtra(work);

        Path rAll = work.resolve("r-all");
        deleteTree(rAll);
        Files.createDirectories(rAll);
        Path apk = Paths.get(a.get("apk"));
        // The app's own res directory is the first -S and the library directories follow;
        // --auto-add-overlay lets resources that exist only in later directories be added rather
        // than rejected.
        List<String> cmd = new ArrayList<>(List.of(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", res.toString()));
        for (Path d : libRes) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("-I", a.get("frameworkRes"), "-I", extraApk.toString()));
        // aapt takes the extra packages as one colon-joined list, for example com.a.lib:com.b.lib.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // -J writes one R.java per package under r-all, and --output-text-symbols writes the
        // merged R.txt into the work directory.
        cmd.addAll(List.of("--output-text-symbols", work.toString(), "-J", rAll.toString(), "-F", apk.toString()));
        run(cmd);

        // The app's R goes to the generated sources; the libraries' R classes are compiled here.
        String appPkg = manifestPackage(manifest);
        // For a package com.example.app this is com/example/app/R.java, the same relative path
        // aapt used under r-all.
        String appRel = appPkg.replace('.', '/') + "/R.java";
        deleteTree(rOut);
        Files.createDirectories(rOut.resolve(appRel).getParent());
        Files.copy(rAll.resolve(appRel), rOut.resolve(appRel));
        List<File> libR;
        try (Stream<Path> s = Files.walk(rAll)) {
            // Every other R.java under r-all belongs to an extra package and is compiled straight
            // into the main classes instead of the generated sources.
            libR = s.filter(p -> p.toString().endsWith("R.java") && !rAll.relativize(p).toString().equals(appRel))
                    .map(Path::toFile).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        if (!libR.isEmpty()) {
            JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = jc.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
                // The library R classes are compiled with --release 17 into the main class
                // directory, next to the unpacked AAR classes that refer to them.
                boolean ok = jc.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17", "-nowarn"),
                        null, fm.getJavaFileObjectsFromFiles(libR)).call();
                if (!ok) throw new IllegalStateException("compiling library R classes failed");
            }
        }

        // Robolectric reads this properties file from the test class path to find the resource
        // APK, the manifest and the R package; absolute paths keep it valid whatever directory the
        // tests run from.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPkg + "\n");

        // The marker and stamp are written last, so a run that fails earlier leaves no up-to-date
        // state and the next build redoes everything.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "ok");
        Files.writeString(stampFile, stamp);
        System.out.println("[android-prep] " + aarMain.size() + " AARs, " + libRes.size() + " resource dirs, R for " + appPkg);
    }

    static List<Path> list(String file) throws IOException {
        Path p = Paths.get(file);
        // A missing or blank list file means no AARs of that kind; otherwise entries are separated
        // by the platform path separator.
        if (!Files.exists(p)) return List.of();
        String t = Files.readString(p).trim();
        if (t.isEmpty()) return List.of();
        return Arrays.stream(t.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static void unpackClasses(Path aar, Path dest) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Classes come from classes.jar and from any jar under libs/; other AAR entries
                // are ignored here.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                        ZipEntry je;
                        while ((je = in.getNextEntry()) != null) {
                            String jn = je.getName();
                            // Directories, the jar manifest, module descriptors and signature
                            // files are skipped, so the merged class directory carries no per-jar
                            // manifest, module descriptor or jar signature.
                            if (je.isDirectory() || jn.equals("META-INF/MANIFEST.MF") || jn.contains("module-info")
                                    || jn.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) continue;
                            Path out = dest.resolve(jn);
                            Files.createDirectories(out.getParent());
                            // Files.copy reads the ZipInputStream only up to the end of the
                            // current entry, so the loop moves on to the next entry.
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** An APK of package "android" declaring the android.R.attr ids of android-all that framework-res.apk lacks. */
    static Path frameworkExtra(Path work) throws Exception {
        Path dir = work.resolve("framework-extra");
        deleteTree(dir);
        Path values = dir.resolve("res/values");
        Files.createDirectories(values);
        Set<String> known = new HashSet<>();
        Process dump = new ProcessBuilder(a.get("aapt"), "dump", "resources", a.get("frameworkRes")).redirectErrorStream(true).start();
        // The dump output is read in full before waitFor, so a full pipe cannot block aapt; its
        // exit code is not checked.
        String out = new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        dump.waitFor();
        Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(out);
        while (m.find()) known.add(m.group(1));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The null parent loader makes android.R$attr come from the android-all jar rather than
        // from anything on the running class path, and forName with false skips static
        // initialisation.
        try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(a.get("androidAll")).toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, cl);
            for (java.lang.reflect.Field f : attr.getFields()) {
                if (f.getType() != int.class) continue;
                int id = f.getInt(null);
                // Only ids whose upper 16 bits are 0x0101 are kept, for example 0x0101001f passes
                // while 0x7f010000 is skipped, and names framework-res.apk already defines are
                // left out.
                if ((id & 0xffff0000) != 0x01010000 || known.contains(f.getName())) continue;
                sb.append("  <attr name=\"").append(f.getName()).append("\"/><public type=\"attr\" name=\"").append(f.getName())
                  .append("\" id=\"0x").append(String.format("%08x", id)).append("\"/>\n");
            }
        }
        sb.append("</resources>\n");
        Files.writeString(values.resolve("attrs.xml"), sb.toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = work.resolve("framework-extra.apk");
        // -x asks aapt for non-application resource ids, matching the public ids declared in
        // attrs.xml.
        run(List.of(a.get("aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        // Only the first package attribute counts; a manifest without one stops the build.
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void run(List<String> cmd) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            // Failing to start the process at all means the executable is missing, hence the
            // install hint rather than an exit-code error.
            throw new IllegalStateException("cannot run '" + cmd.get(0) + "': apt-get install aapt android-framework-res", e);
        }
        // aapt repeats a harmless warning about the extra framework attributes for every use.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // Output is drained line by line before waitFor, so the process cannot stall on a full
            // pipe; only lines containing the entryCount warning are dropped.
            for (String line; (line = r.readLine()) != null; ) if (!line.contains("is beyond type entryCount")) System.out.println(line);
        }
        // A non-zero exit fails the build and prints the full command line.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static String stamp(String[] args, List<Path> aarMain, List<Path> aarTest, Path... dirs) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String s : args) md.update((s + "\n").getBytes(StandardCharsets.UTF_8));
        List<Path> all = new ArrayList<>(aarMain);
        all.addAll(aarTest);
        for (Path d : dirs) {
            if (!Files.exists(d)) continue;
            // Files under each directory are sorted so the hash does not depend on walk order; a
            // missing directory, such as absent assets, adds nothing.
            try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).sorted().forEach(all::add); }
        }
        for (Path p : all) {
            md.update((p + ":" + Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
