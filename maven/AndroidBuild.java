// The Android steps of the Maven build, run by maven/android/pom.xml as `java AndroidBuild.java ...`:
//  1. explodes the AARs listed (in class path order) in OUT/aars.txt and OUT/test-aars.txt into OUT/exploded;
//  2. merges their classes.jar and libs/*.jar into OUT/classes (test AARs: OUT/test-classes), keeping
//     META-INF/*.kotlin_module so kotlinc sees top-level functions;
//  3. copies each AAR's res to OUT/res/NAME, rewritten for Debian's aapt v1 (framework-res.apk is API 29);
//  4. links src/main/res (+ src/main/assets) with them: ROOT/target/resources.ap_, and one full R in
//     com.obsavia.tvdisplay.libr with a subclass R per library package (the committed R classes of the app,
//     androidx.recyclerview and androidx.lifecycle.runtime are not generated), in OUT/generated-sources/aapt.
// Each step is skipped when its inputs have not changed.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every method reads the three static paths below, so main sets them before any other call. Each
 * exploded library's .stamp, written by explode, is read back by merge and link to decide whether
 * their outputs are still current.
 */
public class AndroidBuild {
    /**
     * aapt writes its one R into this package through --custom-package; each generated library R
     * has nested classes that extend the nested classes of this R.
     */
    static final String FULL_R_PACKAGE = "com.obsavia.tvdisplay.libr";
    /**
     * These packages have R.java files checked into src/main/java. link writes no R for them, and
     * checkCommittedIds compares their ids with the ids aapt gives.
     */
    static final Set<String> COMMITTED_R = Set.of("com.obsavia.tvdisplay", "androidx.recyclerview", "androidx.lifecycle.runtime");
    /**
     * Set only by main: root and out are made absolute and normalized, while framework is kept as
     * given.
     */
    static Path root, out, framework;

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // The limit of 2 keeps any later '=' in the value, so "--out=a=b" sets out to "a=b".
            String[] kv = a.split("=", 2);
            switch (kv[0]) {
                case "--root" -> root = Paths.get(kv[1]).toAbsolutePath().normalize();
                case "--out" -> out = Paths.get(kv[1]).toAbsolutePath().normalize();
                case "--framework" -> framework = Paths.get(kv[1]);
                default -> throw new IllegalArgumentException(a);
            }
        }
        // Both lists keep the order of their file, and that order decides which library wins when
        // merge finds the same class twice.
        List<Path> aars = listed(out.resolve("aars.txt")), testAars = listed(out.resolve("test-aars.txt"));
        // Read before exploding, because rewriteRes needs the framework's attr names to rewrite
        // declare-styleable entries.
        Set<String> fwAttrs = frameworkAttrs();
        List<Path> libs = new ArrayList<>();
        for (Path aar : aars) libs.add(explode(aar, fwAttrs));
        List<Path> testLibs = new ArrayList<>();
        for (Path aar : testAars) testLibs.add(explode(aar, fwAttrs));
        // Runs after every explode, since merge reads the .stamp files that explode writes.
        merge(libs, out.resolve("classes"));
        merge(testLibs, out.resolve("test-classes"));
        // Only the main AARs are linked; the res of test AARs is rewritten but never passed to
        // aapt.
        link(libs);
    }

    static List<Path> listed(Path file) throws IOException {
        // A missing list gives no libraries, so every later step runs with an empty list.
        if (!Files.exists(file)) return List.of();
        // trim drops the final newline, and entries that are not AARs are dropped; on Unix
        // "a.jar:b.aar\n" gives only b.aar.
        return Arrays.stream(Files.readString(file).trim().split(File.pathSeparator))
                .filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
    }

    /** Identifies an input file; a change of this tool changes every stamp. */
    static String stamp(Path f) throws IOException {
        // Example result "x.aar:1234:1700000000000:1700000000500". Touching the build script
        // changes every stamp, so all AARs are exploded again and the merge and link keys change
        // too.
        return f.getFileName() + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis()
                + ":" + Files.getLastModifiedTime(root.resolve("maven/AndroidBuild.java")).toMillis();
    }

    /**
     * Once the cache file exists it is read back as is, and aapt is not run again.
     */
    static Set<String> frameworkAttrs() throws Exception {
        Path cache = out.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            String dump = run(false, "aapt", "dump", "resources", framework.toString());
            Set<String> names = new TreeSet<>();
            // The leading space limits matches to the dump's full "android:attr/NAME" entries;
            // only NAME is kept, so "android:attr/textColor" adds "textColor".
            Matcher m = Pattern.compile(" android:attr/([A-Za-z0-9_]+)").matcher(dump);
            while (m.find()) names.add(m.group(1));
            // This is the first write into out, so the directory may not exist yet.
            Files.createDirectories(out);
            Files.write(cache, names);
        }
        // A HashSet gives fast contains checks for styleable.
        return new HashSet<>(Files.readAllLines(cache));
    }

    /** Unzips one AAR to OUT/exploded/NAME and writes its rewritten res to OUT/res/NAME; returns the exploded dir. */
    static Path explode(Path aar, Set<String> fwAttrs) throws IOException {
        // Only a trailing ".aar" is removed, so "foo.aar" maps to exploded/foo and res/foo.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = out.resolve("exploded").resolve(name), stampFile = dir.resolve(".stamp");
        // The stamp is written last, so an explode that was interrupted leaves no stamp and is
        // done again on the next run.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp(aar))) return dir;
        // The directory is cleared first, so entries dropped from a newer AAR do not linger.
        deleteTree(dir);
        unzip(aar, dir);
        Path res = out.resolve("res").resolve(name);
        // The old rewritten res is removed even when the new AAR has no res folder.
        deleteTree(res);
        if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"), res, fwAttrs);
        Files.writeString(stampFile, stamp(aar));
        return dir;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry such as "../x" normalizes to a path outside the target and is rejected.
                Path p = to.resolve(e.getName()).normalize();
                if (!p.startsWith(to)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                // Parents are created here because a zip need not list directory entries.
                Files.createDirectories(p.getParent());
                // Copying from the ZipInputStream reads only the current entry.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The stamps of the exploded libraries, a line each: a change means their outputs are made again. */
    static StringBuilder libStamps(List<Path> libs) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A missing .stamp throws. Because there is one line per library in list order, reordering
        // the libraries also changes the key.
        for (Path lib : libs) sb.append(Files.readString(lib.resolve(".stamp"))).append('\n');
        return sb;
    }

    /** Merges classes.jar and libs/*.jar of each library into a class directory (first library wins). */
    static void merge(List<Path> libs, Path classes) throws IOException {
        StringBuilder stamps = libStamps(libs);
        Path stampFile = classes.resolve(".aar-classes");
        // contentEquals compares the stored String with the StringBuilder directly.
        if (Files.exists(stampFile) && Files.readString(stampFile).contentEquals(stamps)) return;
        Files.createDirectories(classes);
        // Entry names already copied during this merge, across every jar; a class found again in a
        // later library or jar is skipped.
        Set<String> done = new HashSet<>();
        for (Path lib : libs) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
            if (Files.isDirectory(lib.resolve("libs")))
                try (Stream<Path> s = Files.list(lib.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars)
                try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        String n = e.getName();
                        // Skips directories, module-info, multi-release copies and META-INF files
                        // other than .kotlin_module and services. done.add is tried last, so
                        // skipped names are never recorded.
                        if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                                || (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/"))
                                || !done.add(n)) continue;
                        Path p = classes.resolve(n);
                        Files.createDirectories(p.getParent());
                        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
        }
        // Written only after every jar is copied, so a failed merge is redone on the next run.
        Files.writeString(stampFile, stamps);
    }

    // ---- res rewrites for aapt v1 ----
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?=-|$)");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Matches both <id name="x"/> and <id name="x"></id>.
     */
    static final Pattern ID_ELEM = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The tags are captured apart from the body, so only the body is rewritten.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Group 1 holds the attributes and group 3 any enum or flag children; a self-closing attr has
     * no group 3.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
    static final Pattern ATTR_NAME = Pattern.compile("name=\"([^\"]+)\"");
    /**
     * Matches values such as "50%" or "-10%p".
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_REF = Pattern.compile("@id/([A-Za-z0-9_.]+)");
    // ---- R classes: a nested class, a field of aapt's R, a field of a committed R ----
    static final Pattern R_CLASS = Pattern.compile("class (\\w+) \\{");
    /**
     * aapt's R writes hex values with no spaces, as in "int app_name=0x7f0a0001;".
     */
    static final Pattern R_FIELD = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);");
    /**
     * The committed R files write decimal values with spaces, possibly negative.
     */
    static final Pattern COMMITTED_FIELD = Pattern.compile("static int (\\w+) = (-?\\d+);");

    static void rewriteRes(Path from, Path to, Set<String> fwAttrs) throws IOException {
        List<Path> files;
        // Sorted, so macros and output are built in the same order each run.
        try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        // A first pass over every values* folder, so a macro can be used from any file; a later
        // file redefines a name.
        for (Path f : files)
            if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        Set<String> ids = new TreeSet<>();
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = VERSION.matcher(folder);
            // values-v31 and drawable-v30 are skipped, values-v29 is kept; the lookahead also
            // matches values-night-v31.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;   // framework-res.apk is API 29
            Path target = to.resolve(from.relativize(f).toString());
            Files.createDirectories(target.getParent());
            // Files that are not XML are copied byte for byte.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, target); continue; }
            String s = Files.readString(f);
            // Up to five passes, so a macro whose value names another macro still resolves; a
            // reference still left after five passes stays in place.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++)
                for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace("@macro/" + e.getKey(), e.getValue());
            if (folder.startsWith("values")) {
                // The definitions are removed after inlining, since aapt v1 has no <macro>
                // element.
                s = MACRO.matcher(s).replaceAll("");
                s = ID_ELEM.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                s = PERCENT_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                s = replaceAll(STYLEABLE, s, m -> m.group(1) + styleable(m.group(2), fwAttrs) + m.group(3));
            }
            // @id references from every XML, layouts included, are collected so that each one is
            // declared in aapt1_ids.xml.
            Matcher r = ID_REF.matcher(s);
            while (r.find()) ids.add(r.group(1));
            Files.writeString(target, s);
        }
        // Written after the loop, so it holds ids from every file of this library.
        if (!ids.isEmpty()) writeIds(to.resolve("values/aapt1_ids.xml"), ids);
    }

    /**
     * The set arrives sorted, so the file has one item per id in name order; an empty set gives
     * empty <resources>.
     */
    static void writeIds(Path file, Set<String> ids) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
    }

    /** Inside one declare-styleable: an attr listed twice is kept once; android: attrs lose their format, and
     *  ones the API 29 framework lacks (e.g. android:lStar) become local float attrs android_NAME. */
    static String styleable(String body, Set<String> fwAttrs) {
        // A new set per declare-styleable, so an attr is only dropped when it repeats inside the
        // same one.
        Set<String> seen = new HashSet<>();
        return replaceAll(ATTR, body, m -> {
            Matcher n = ATTR_NAME.matcher(m.group(1));
            // An attr with no name is kept unchanged.
            if (!n.find()) return m.group();
            String name = n.group(1);
            // The repeat is removed along with any body it has.
            if (!seen.add(name)) return "";
            if (!name.startsWith("android:")) return m.group();
            // substring(8) removes "android:", so "android:lStar" becomes "lStar".
            String local = name.substring(8);
            if (fwAttrs.contains(local)) return "<attr name=\"" + name + "\"/>";
            Matcher f = Pattern.compile("format=\"([^\"]+)\"").matcher(m.group(1));
            // A format that is declared is kept: format="color" stays color, and only attrs with
            // no format get float.
            return "<attr name=\"android_" + local + "\" format=\"" + (f.find() ? f.group(1) : "float") + "\"/>";
        });
    }

    /**
     * quoteReplacement makes '$' and '\' in the returned text literal; toMatchResult gives the
     * function a fixed copy of the match.
     */
    static String replaceAll(Pattern p, String s, java.util.function.Function<MatchResult, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m.toMatchResult())));
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- aapt ----
    static void link(List<Path> libs) throws Exception {
        Path manifest = root.resolve("src/main/AndroidManifest.xml"), appRes = root.resolve("src/main/res"),
                assets = root.resolve("src/main/assets"), apk = root.resolve("target/resources.ap_"),
                gen = out.resolve("generated-sources/aapt"), genStamp = out.resolve("aapt.stamp");
        // With no manifest the generated-sources directory is still created, empty.
        if (!Files.exists(manifest)) {
            System.out.println("[android] no " + manifest + " yet: resources not linked");
            Files.createDirectories(gen);
            return;
        }
        // The key is the library stamps, then root and the newest time under the manifest, res and
        // assets, so editing a layout relinks.
        StringBuilder key = libStamps(libs);
        key.append(root).append(' ').append(newest(manifest, appRes, assets)).append('\n');
        Path fullR = gen.resolve(FULL_R_PACKAGE.replace('.', '/')).resolve("R.java");
        // All three outputs must exist and the key must match; deleting resources.ap_ alone forces
        // a relink.
        if (Files.exists(apk) && Files.exists(fullR) && Files.exists(genStamp) && Files.readString(genStamp).contentEquals(key)) {
            System.out.println("[android] resources up to date");
            // The ids are checked on the up-to-date path too.
            checkCommittedIds(Files.readString(fullR));
            return;
        }
        // -m writes R under package directories in -J, and --auto-add-overlay lets later -S
        // directories add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--custom-package", FULL_R_PACKAGE, "-M", manifest.toString(), "-I", framework.toString()));
        if (Files.isDirectory(appRes)) {
            // The app's res is the first -S, and aapt gives the leftmost directory precedence, so
            // it wins over the libraries.
            cmd.addAll(List.of("-S", appRes.toString()));
            // aapt v1 checks public.xml before it reads the layouts' @+id: the app's ids again, as values
            Path ids = out.resolve("app-ids");
            deleteTree(ids);
            Set<String> names = new TreeSet<>();
            try (Stream<Path> s = Files.walk(appRes)) {
                // The cast lets a for-each loop run over the stream.
                for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                    Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(Files.readString(f));
                    while (m.find()) names.add(m.group(1));
                }
            }
            writeIds(ids.resolve("values/app_ids.xml"), names);
            cmd.addAll(List.of("-S", ids.toString()));
        }
        List<String> packages = new ArrayList<>();
        for (Path lib : libs) {
            // This directory has the same name as the exploded one, since explode builds both from
            // the AAR's file name.
            Path res = out.resolve("res").resolve(lib.getFileName());
            if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            // Packages are kept once each, in class path order; a library without a manifest or
            // package attribute adds none.
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // Cleared, so R files of dropped libraries are removed. If aapt fails, fullR is then
        // missing and the next run links again.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        long t = System.currentTimeMillis();
        // aapt's output is echoed; a non-zero exit throws.
        run(true, cmd.toArray(new String[0]));
        // the full R: nested classes open for the library R subclasses
        String r = Files.readString(fullR).replace("public static final class ", "public static class ");
        Files.writeString(fullR, r);
        // The nested class names, such as attr, id, layout and string, in the order aapt wrote
        // them.
        List<String> types = new ArrayList<>();
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (m.find()) types.add(m.group(1));
        for (String pkg : packages) {
            if (COMMITTED_R.contains(pkg)) continue;
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            // Each nested class extends the full R's class and inherits its static fields, so
            // pkg.R.string.x reads the same field of the full R. Every library package gets every
            // type.
            Files.writeString(f, "package " + pkg + ";\n\n/** Generated: this library's resources, read through the full R. */\npublic final class R {\n"
                    + types.stream().map(tp -> "    public static final class " + tp + " extends " + FULL_R_PACKAGE + ".R." + tp + " {}\n")
                    .collect(Collectors.joining()) + "}\n");
        }
        // Written only after every R file exists.
        Files.writeString(genStamp, key);
        System.out.println("[android] aapt linked " + libs.size() + " libraries in " + (System.currentTimeMillis() - t) + " ms: " + apk);
        checkCommittedIds(r);
    }

    /** Warns when a resource of a committed R (fixed ids, pinned by src/main/res/values/public.xml) got another id from aapt. */
    static void checkCommittedIds(String fullR) throws IOException {
        // Keys are "type/name", so "string/app_name" maps to its decoded id.
        Map<String, Integer> ids = new HashMap<>();
        String type = null;
        // Each field belongs to the nested class opened last before it.
        for (String line : fullR.split("\n")) {
            Matcher c = R_CLASS.matcher(line), f = R_FIELD.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
        }
        List<String> bad = new ArrayList<>();
        int checked = 0;
        // A committed R whose source file does not exist is skipped.
        for (String pkg : COMMITTED_R) {
            Path file = root.resolve("src/main/java").resolve(pkg.replace('.', '/')).resolve("R.java");
            if (!Files.exists(file)) continue;
            // Reset for each file, so a type from the previous file does not carry over.
            type = null;
            for (String line : Files.readAllLines(file)) {
                Matcher c = R_CLASS.matcher(line), f = COMMITTED_FIELD.matcher(line);
                if (c.find()) type = c.group(1);
                else if (f.find() && !"attr".equals(type) && !"styleable".equals(type)) {   // aapt v1 cannot pin attr ids
                    // Counts every field compared, including fields aapt gave no id.
                    checked++;
                    Integer got = ids.get(type + "/" + f.group(1));
                    // got is unboxed here, so the values are compared as numbers.
                    if (got != null && got != Integer.parseInt(f.group(2)))   // resources not shipped are left out
                        bad.add(pkg + ".R." + type + "." + f.group(1) + " = 0x" + Integer.toHexString(Integer.parseInt(f.group(2)))
                                + ", aapt gave 0x" + Integer.toHexString(got));
                }
            }
        }
        if (bad.isEmpty()) System.out.println("[android] the ids of the committed R classes match the resources (" + checked + ")");
        else {
            System.out.println("[android] WARNING: " + bad.size() + " of " + checked + " ids of the committed R classes don't match"
                    + " (src/main/res/values/public.xml pins them):");
            // Only the first 30 mismatches are printed, while the count covers them all; the build
            // goes on either way.
            bad.stream().limit(30).forEach(b -> System.out.println("[android]   " + b));
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // DOTALL lets the package attribute sit on a later line of the <manifest> start tag, and
        // [^>] keeps the match inside that tag.
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Walks each tree, directories included; missing paths are skipped, and the result is 0 when
     * none exist.
     */
    static long newest(Path... paths) throws IOException {
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static String run(boolean echo, String... cmd) throws Exception {
        // stderr is merged into stdout, so a single read drains both streams before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // On failure the full output goes to stderr and the exception names the command.
        if (rc != 0) {
            System.err.println(output);
            throw new IOException("failed (" + rc + "): " + String.join(" ", cmd));
        }
        if (echo && !output.isBlank()) System.out.println(output.strip());
        return output;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
