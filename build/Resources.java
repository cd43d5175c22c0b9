// Build step run by Maven (exec-maven-plugin) at generate-sources: unpacks the AAR dependencies, puts their
// classes on the class path, links all resources with Debian's aapt v1 and writes each library's R class.
// Usage: java build/Resources.java <runtime aar classpath file> <test aar classpath file>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Resources {
    /**
     * All inputs and outputs are resolved under a target directory relative to the working
     * directory.
     */
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        List<Path> runtime = aars(args[0]);
        List<Path> test = aars(args[1]);
        // AARs on both class paths are unpacked only as runtime ones, which also drops duplicates
        // from the test pass. Matching uses Path equality.
        test.removeAll(runtime);
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> libSymbols = new LinkedHashMap<>();
        for (Path aar : runtime) {
            Path dir = unpack(aar, TARGET.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                fixResources(dir.resolve("res"));
                resDirs.add(dir.resolve("res").toString());
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // If two AARs declare the same package, the later R.txt replaces the earlier one. The
            // LinkedHashMap keeps the first insertion order.
            if (pkg != null && Files.exists(dir.resolve("R.txt"))) libSymbols.put(pkg, dir.resolve("R.txt"));
        }
        // Test AARs contribute only classes: no resource fixes, no -S directory and no R class.
        for (Path aar : test) unpack(aar, TARGET.resolve("test-classes"));

        Path gen = TARGET.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path symbols = TARGET.resolve("aapt-symbols");
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        // The app's src/main/res is passed before every library directory, so aapt searches it
        // first.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-m", "-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", TARGET.resolve("app-resources.ap_").toString()));
        // inheritIO sends aapt's messages to the build log, and any non-zero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A limit of 4 keeps a styleable value like "{ 0x1, 0x2 }" whole. For example, "int id
            // foo 0x7f0a0001" is stored as key "id foo" with value "0x7f0a0001".
            String[] f = line.split(" ", 4);
            values.put(f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            // No R class is written from a library R.txt for this package.
            if (lib.getKey().equals("gr.cytaza.bikesharing")) continue;
            writeR(lib.getKey(), lib.getValue(), values, gen);
        }
    }

    static List<Path> aars(String file) throws IOException {
        List<Path> out = new ArrayList<>();
        // trim drops a trailing newline. An empty file yields one empty entry, which is not an
        // .aar, so the list is empty.
        for (String s : Files.readString(Paths.get(file)).trim().split(File.pathSeparator))
            if (s.endsWith(".aar")) out.add(Paths.get(s));
        return out;
    }

    static Path unpack(Path aar, Path classesDir) throws IOException {
        // Each AAR is extracted only when its directory is missing, so a changed AAR with the same
        // file name reuses the old contents. Example: foo-1.0.aar becomes aars/foo-1.0.
        Path dir = TARGET.resolve("aars").resolve(aar.getFileName().toString().replace(".aar", ""));
        if (!Files.exists(dir)) {
            extract(Files.newInputStream(aar), dir, null);
        }
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
        // Only .class entries are copied, and a later jar overwrites a class of the same name.
        for (Path jar : jars) extract(Files.newInputStream(jar), classesDir, ".class");
        return dir;
    }

    static void extract(InputStream in, Path to, String only) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (only != null && !e.getName().endsWith(only))) continue;
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose name resolves outside the target directory, such as ones starting
                // with "../", are skipped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package attribute found anywhere in the file wins; a missing file or no match
        // gives null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Rewrites the constructs that only aapt2 accepts into their aapt v1 forms. */
    static void fixResources(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                String s = Files.readString(f), t = s;
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // Example: <id name="x"/> becomes <item type="id" name="x"/>. Format
                    // attributes on android: attrs are removed in either attribute order.
                    t = t.replaceAll("<id name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>");
                    t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
                } else {
                    // In layouts and other XML, each @id reference becomes @+id, so aapt creates
                    // the id if no values file declares it.
                    t = t.replace("\"@id/", "\"@+id/");
                }
                // Files are rewritten only when something changed.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    /** Writes a library's R class holding the ids its R.txt names, with the values aapt gave the app. */
    static void writeR(String pkg, Path rTxt, Map<String, String> values, Path gen) throws IOException {
        // TreeMap orders the nested classes by resource type name.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String value = values.get(f[1] + " " + f[2]);
            // Names in the library's R.txt that aapt did not emit are left out.
            if (value == null) continue;
            // Example: "int id foo 0x7f0b0001" with an app value of 0x7f0a0042 gives "public
            // static final int foo = 0x7f0a0042;". An int[] keeps its brace list as the
            // initializer.
            classes.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet())
            src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
        src.append("}\n");
        // Package a.b.c is written to gen/a/b/c/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.toString());
    }
}
