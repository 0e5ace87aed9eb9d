// Build step run by Maven (exec-maven-plugin) in place of the Android Gradle plugin: unpacks the
// AARs that the dependency plugin copied, links the app's and the libraries' resources with
// Debian's aapt into the resource apk that Robolectric reads, and writes the libraries' R classes
// and Robolectric's test_config.properties.
//
//   java build/Empaquetar.java <basedir> <target>
//
// The AARs are taken in the order of the pom's artifactItems: for a resource defined twice, the
// earlier one wins. aapt 1 (Android 10) can't read some of the newer libraries' resources, so a
// copy of each library's res/ is rewritten first (see BUILD-NOTES).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs as one program: main does every step in order, and the static fields below are set by main
 * before any helper reads them.
 */
public class Empaquetar {
    /**
     * The framework resource apk is used in two places: it is the -I include for the link, and
     * atributosDelFramework reads the framework attr names from it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Packages for which escribirR writes no R class. A library whose manifest names one of these
     * is skipped there.
     */
    static final Set<String> FIJOS = Set.of("com.tallavio.chofer", "androidx.recyclerview");
    // Type ids that the app's public.xml pins; every other type gets a free id from 0x02 up.
    static final Set<String> TIPOS_FIJOS =
        Set.of("attr", "color", "dimen", "drawable", "id", "layout", "menu", "mipmap", "style", "xml");

    // The value tags of types that are not pinned, besides <item type="...">.
    static final Set<String> VALORES = Set.of("string", "bool", "integer", "fraction", "plurals", "array");

    /**
     * Set at the start of main. base is the project directory that holds pom.xml and src, target
     * is the build output, and aapt is the work directory under target where every generated
     * resource file goes.
     */
    static Path base, target, aapt;
    /**
     * Must be filled before any library res is rewritten, because reescribir and atributosUnicos
     * keep or drop android: attributes according to this set.
     */
    static Set<String> atributosAndroid;

    /**
     * One unpacked library. paquete comes from its manifest and is null if there is none. res is
     * null when the library had no res or its res was not wanted. simbolos holds the nonblank
     * lines of its R.txt, each of the form javaType resType name value.
     */
    record Libreria(String paquete, Path res, List<String> simbolos) {}

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        aapt = target.resolve("aapt");
        // Library classes go to the main classes directory and test-only AAR classes go to
        // test-classes, so test-only libraries don't reach the main output.
        Path clases = target.resolve("classes"), clasesPrueba = target.resolve("test-classes");

        List<Path> aars = new ArrayList<>();
        // The pattern needs artifactId, version and type with no whitespace between the tags. An
        // artifactItem whose tags are split across lines is not matched, and its AAR is left out.
        Matcher m = Pattern.compile("<artifactId>([^<]+)</artifactId><version>([^<]+)</version><type>aar</type>")
            .matcher(Files.readString(base.resolve("pom.xml")));
        while (m.find()) {
            // Example: artifactId core with version 1.9.0 gives target/aar/core-1.9.0.aar.
            Path p = target.resolve("aar/" + m.group(1) + "-" + m.group(2) + ".aar");
            // A pom entry whose AAR file is not there is skipped and does not stop the build.
            if (Files.exists(p)) aars.add(p);
        }
        // Read before unpacking because reescribir filters android: attributes against this set.
        atributosAndroid = atributosDelFramework();
        List<Libreria> libs = new ArrayList<>();
        // One macro table is shared by every library and every test AAR. A macro defined in any of
        // them can be used in another, and a later definition of the same name replaces an earlier
        // one.
        Map<String, String> macros = new HashMap<>();
        // Each library gets its own numbered directory aapt/lib/i, so the res order later given to
        // aapt follows the pom order.
        for (int i = 0; i < aars.size(); i++) libs.add(desempacar(aars.get(i), clases, aapt.resolve("lib/" + i), macros));
        try (Stream<Path> s = Files.list(target.resolve("aar-test"))) {
            // Test AARs give only classes and macros. The null res keeps their resources out of
            // the link, and their Libreria is dropped. target/aar-test must exist, or Files.list
            // throws.
            for (Path p : s.collect(Collectors.toList())) desempacar(p, clasesPrueba, null, macros);
        }
        // Rewriting waits until every AAR is unpacked, so each library sees the full macro table.
        for (Libreria l : libs) if (l.res != null) reescribir(l.res, macros);

        List<Path> dirsRes = new ArrayList<>();
        dirsRes.add(base.resolve("src/main/res"));
        // The generated public_tipos directory comes right after the app's res. fijarTipos scans
        // the already rewritten library res directories.
        dirsRes.add(fijarTipos(dirsRes.get(0), libs));
        for (Libreria l : libs) if (l.res != null) dirsRes.add(l.res);

        Path r = aapt.resolve("r");
        Files.createDirectories(r);
        // -m with -J makes aapt create R.java package folders under aapt/r. --output-text-symbols
        // writes aapt/R.txt, which escribirR reads for the linked values.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        for (Path d : dirsRes) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-m", "-J", r.toString(), "--output-text-symbols",
            aapt.toString(), "-F", aapt.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's own messages to the Maven log. A nonzero exit stops the build
        // before any R class or config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Must run after aapt because it reads the R.txt the link just wrote.
        escribirR(libs);
        // Created even when empty, because the config below names this directory.
        Path assets = Files.createDirectories(aapt.resolve("assets"));
        Path config = clasesPrueba.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads this file from the test classpath. The paths in it are absolute
        // because base and target were made absolute.
        Files.writeString(config, "android_resource_apk=" + aapt.resolve("resources.ap_") + "\n"
            + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_assets=" + assets + "\n"
            + "android_custom_package=com.tallavio.chofer\n");
    }

    /** Names of the attrs that the API 29 framework defines. */
    static Set<String> atributosDelFramework() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).start();
        Set<String> nombres = new HashSet<>();
        // Only lines for an android attr whose id starts with 0x0101 are kept. The captured group
        // is the bare attr name.
        Pattern spec = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = in.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) nombres.add(m.group(1));
            }
        }
        // Waits only after the output is fully read, so a full pipe can't block aapt.
        p.waitFor();
        return nombres;
    }

    /** Unpacks an AAR's classes into {@code clases} and its res/ into {@code res}. */
    static Libreria desempacar(Path aar, Path clases, Path res, Map<String, String> macros) throws Exception {
        // Stays null if the AAR has no manifest or no package attribute, and escribirR then skips
        // the library.
        String paquete = null;
        // Stays empty when the AAR has no R.txt. Its package then gets an R class with no nested
        // classes.
        List<String> simbolos = new ArrayList<>();
        // Turns true only when at least one res file is written. An AAR whose res lies entirely in
        // v30-or-later folders yields a null res.
        boolean hayRes = false;
        // Clears what an earlier run left in this numbered directory, since index i may now belong
        // to a different AAR.
        if (res != null) borrar(res);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and every jar under libs/ are expanded entry by entry into clases.
                // REPLACE_EXISTING means a class present in several AARs ends up as the copy from
                // the last AAR processed.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory()) continue;
                            Path destino = clases.resolve(c.getName());
                            Files.createDirectories(destino.getParent());
                            Files.copy(in, destino, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.equals("AndroidManifest.xml")) {
                    // A regex over the manifest text takes the first package value it finds.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) paquete = m.group(1);
                } else if (n.equals("R.txt")) {
                    // Blank lines are dropped so that every kept line splits into the four fields
                    // escribirR expects.
                    simbolos = new String(zip.getInputStream(e).readAllBytes(), "UTF-8").lines()
                        .filter(l -> !l.isBlank()).collect(Collectors.toList());
                } else if (res != null && n.startsWith("res/") && !esNuevo(n.split("/")[1])) {
                    // substring(4) strips the res/ prefix, so the folder layout is kept under res.
                    Path destino = res.resolve(n.substring(4));
                    Files.createDirectories(destino.getParent());
                    byte[] datos = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        String texto = new String(datos, "UTF-8");
                        // Macros are collected from every copied XML before any rewrite, because a
                        // use may sit in a different library than its definition.
                        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(texto);
                        while (m.find()) macros.put(m.group(1), m.group(2));
                    }
                    // The original bytes are written. Macro definitions are stripped later by
                    // reescribir.
                    Files.write(destino, datos);
                    hayRes = true;
                }
            }
        }
        return new Libreria(paquete, hayRes ? res : null, simbolos);
    }

    /** A resource folder for API 30 or later, which aapt for API 29 can't link. */
    static boolean esNuevo(String carpeta) {
        // Only the first -vN qualifier counts. Example: values-v31 gives 31 and is dropped, while
        // values-v21 and drawable-night are kept.
        Matcher m = Pattern.compile("-v(\\d+)").matcher(carpeta);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** The rewrites of BUILD-NOTES that let aapt 1 link a library's res/. */
    static void reescribir(Path res, Map<String, String> macros) throws Exception {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // A use such as @macro/name is replaced by the macro's text. An unknown name is left as it
        // was.
        Pattern usoMacro = Pattern.compile("@macro/(\\w+)");
        // Includes the leading whitespace, so a dropped attribute leaves no gap in the tag.
        Pattern atributo = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
        Pattern itemEstilo = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>");
        // The opening tag must not be self-closing. The non-greedy body stops at the first closing
        // tag.
        Pattern estilable = Pattern.compile("(<declare-styleable [^>]*[^/]>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
        for (Path f : xmls) {
            String t = Files.readString(f);
            String o = t;
            // Definitions are removed here because their values already sit in macros from
            // desempacar.
            t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            t = reemplazar(t, usoMacro, m -> macros.getOrDefault(m.group(1), m.group()));
            // <id name="x"/> becomes an item of type id. Below, a dimen whose value ends in %
            // becomes an item, e.g. <dimen name="a">50%</dimen> becomes <item type="dimen"
            // name="a">50%</item>.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // Each @id/ reference becomes @+id/, so the id is created even if no file declares it.
            t = t.replace("\"@id/", "\"@+id/");
            // Style items for attrs the framework doesn't define are removed, and known ones stay.
            t = reemplazar(t, itemEstilo, m -> atributosAndroid.contains(m.group(1)) ? m.group() : "");
            t = reemplazar(t, estilable, m -> m.group(1) + atributosUnicos(m.group(2)) + m.group(3));
            // Only outside values folders, such as layouts and drawables, are unknown android:
            // attributes on elements dropped.
            if (!f.getParent().getFileName().toString().startsWith("values"))
                t = reemplazar(t, atributo, m -> atributosAndroid.contains(m.group(1)) ? m.group() : "");
            // A file is written back only when something changed.
            if (!t.equals(o)) Files.writeString(f, t);
        }
    }

    /** Each attr once; a framework attr as a plain reference, a newer one as an app attr. */
    static String atributosUnicos(String cuerpo) {
        // The result holds only the kept attrs. Anything between them, such as comments, is left
        // out.
        StringBuilder sb = new StringBuilder();
        Set<String> vistos = new HashSet<>();
        // Matches both <attr .../> and <attr ...>...</attr> together with its enum or flag
        // children.
        Matcher m = Pattern.compile("<attr\\b([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL).matcher(cuerpo);
        while (m.find()) {
            Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(1));
            // An attr without a name is dropped.
            if (!n.find()) continue;
            String nombre = n.group(1);
            // Only the first attr of each name is kept. Later ones are dropped along with their
            // children.
            if (!vistos.add(nombre)) continue;
            // substring(8) strips the android: prefix. Example: a known android:textSize becomes
            // <attr name="android:textSize"/>, while an unknown android:foo becomes <attr
            // name="android_foo" format="float"/>.
            if (!nombre.startsWith("android:")) sb.append(m.group());
            else if (atributosAndroid.contains(nombre.substring(8))) sb.append("<attr name=\"").append(nombre).append("\"/>");
            else sb.append("<attr name=\"android_").append(nombre.substring(8)).append("\" format=\"float\"/>");
        }
        return sb.toString();
    }

    /** A public.xml that pins one resource of each type not pinned by the app onto a free type id. */
    static Path fijarTipos(Path resApp, List<Libreria> libs) throws Exception {
        // A TreeMap, so the types get ids in alphabetical order and the same inputs give the same
        // ids on every run.
        Map<String, String> unoPorTipo = new TreeMap<>();
        // The app's res is scanned first. With putIfAbsent, the app's name for a type is kept over
        // a library's.
        List<Path> dirs = new ArrayList<>(List.of(resApp));
        for (Libreria l : libs) if (l.res != null) dirs.add(l.res);
        // Catches a value tag such as <string name=...> or <string-array name=...>, or an <item>
        // with name and type in either order. Groups 1-2 hold type and name, groups 3-4 hold name
        // and type, and groups 5-6 hold type and name.
        Pattern valor = Pattern.compile("<(\\w+(?:-array)?) name=\"([^\"]+)\"|<item (?:name=\"([^\"]+)\" type=\"(\\w+)\"|type=\"(\\w+)\" name=\"([^\"]+)\")");
        for (Path d : dirs) {
            try (Stream<Path> s = Files.walk(d)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Example: res/layout-land/main.xml gives type layout. In a values folder the
                    // type comes from each tag instead.
                    String carpeta = f.getParent().getFileName().toString(), tipo = carpeta.split("-")[0];
                    if (!tipo.equals("values")) {
                        String n = f.getFileName().toString();
                        // A file resource's name is its file name up to the first dot, e.g.
                        // ic_x.9.png gives ic_x.
                        unoPorTipo.putIfAbsent(tipo, n.substring(0, n.indexOf('.')));
                        continue;
                    }
                    Matcher m = valor.matcher(Files.readString(f));
                    while (m.find()) {
                        String t = m.group(1) != null ? m.group(1) : m.group(4) != null ? m.group(4) : m.group(5);
                        String n = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(6);
                        // string-array and integer-array both count as array.
                        if (t.endsWith("-array")) t = "array";
                        // Other tags, such as style, attr, color or item type id, are skipped
                        // here.
                        if (!VALORES.contains(t)) continue;
                        unoPorTipo.putIfAbsent(t, n);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder("<resources>\n");
        int id = 2;
        // Free ids start at 0x02, and the ids in this set are never handed out.
        Set<Integer> ocupados = Set.of(0x03, 0x05, 0x06, 0x07, 0x08, 0x0b, 0x0d, 0x0e, 0x11, 0x13);
        for (Map.Entry<String, String> e : unoPorTipo.entrySet()) {
            if (TIPOS_FIJOS.contains(e.getKey())) continue;
            while (ocupados.contains(id)) id++;
            // Example: if array and bool are the first two unpinned types, array gets 0x02 and
            // bool gets 0x04, because 0x03 is in ocupados. The pinned resource id is then
            // 0x7f020000 for array and 0x7f040000 for bool.
            sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", e.getKey(), e.getValue(), id++));
        }
        // The file is rewritten on every run.
        Path gen = aapt.resolve("tipos");
        Files.createDirectories(gen.resolve("values"));
        Files.writeString(gen.resolve("values/public_tipos.xml"), sb.append("</resources>\n"));
        return gen;
    }

    /** Each library's R from its own R.txt, with the values of the linked table. */
    static void escribirR(List<Libreria> libs) throws Exception {
        // Maps resType plus space plus name to the linked value, e.g. the key id toolbar.
        Map<String, String> valores = new HashMap<>();
        for (String l : Files.readAllLines(aapt.resolve("R.txt"))) {
            // split stops at four parts, so an int[] value written with spaces inside braces stays
            // whole.
            String[] p = l.split(" ", 4);
            valores.put(p[1] + " " + p[2], p[3]);
        }
        // Libraries that share a package are merged into one R class. The TreeMap and TreeSet give
        // sorted output with no duplicates.
        Map<String, Map<String, Set<String>>> porPaquete = new TreeMap<>();
        for (Libreria l : libs) {
            if (l.paquete == null || FIJOS.contains(l.paquete)) continue;
            Map<String, Set<String>> tipos = porPaquete.computeIfAbsent(l.paquete, k -> new TreeMap<>());
            for (String s : l.simbolos) {
                String[] p = s.split(" ", 4);
                // Each symbol is stored as javaType plus name, so the same symbol declared by two
                // libraries of one package is written once.
                tipos.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[0] + " " + p[2]);
            }
        }
        Path raiz = target.resolve("generated-sources/r");
        // Old R sources are deleted, so a package no longer in the pom leaves no R class behind.
        borrar(raiz);
        for (Map.Entry<String, Map<String, Set<String>>> e : porPaquete.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String s : t.getValue()) {
                    String[] p = s.split(" ");
                    // The value comes from the link rather than the library's own R.txt, so the
                    // ids match the resource apk.
                    String v = valores.get(t.getKey() + " " + p[1]);
                    // An int[] becomes new int[] {...}, or new int[] {} when the link has no such
                    // symbol. A missing int becomes 0.
                    if (p[0].equals("int[]")) v = "new int[] " + (v == null ? "{}" : v);
                    else if (v == null) v = "0";
                    sb.append("    public static ").append(p[0]).append(" ").append(p[1]).append(" = ").append(v).append(";\n");
                }
                sb.append("  }\n");
            }
            Path f = raiz.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n"));
        }
    }

    /**
     * Works like replaceAll with a function, but the computed text is quoted, so $ and backslash
     * in it are taken literally.
     */
    static String reemplazar(String t, Pattern p, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(sb).toString();
    }

    /**
     * Deletes a file or a whole tree, and does nothing if the path is absent.
     */
    static void borrar(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parents, since Files.delete fails on a
            // directory that isn't empty.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
