/*
 * Turns folders of jars into a running Equinox application. Each jar in the folders given from
 * args[2] on is checked for a Bundle-SymbolicName, and a jar without one is first repackaged by
 * wrap into work/wrapped with a generated manifest. Every bundle except the framework itself is
 * listed in osgi.bundles of a config.ini under work/configuration. EclipseStarter then runs the
 * application named by args[1] with that configuration and the work/workspace instance area, shuts
 * down, and exits with the application's result. WRAPS gives the manifest values for known jar
 * prefixes, and EARLY names the bundles started first.
 */
package launch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with every jar of the given folders as a bundle and runs an application.
 * Jars without an OSGi manifest are first wrapped into bundles.
 * Arguments: work folder, application id, bundle folders...
 */
public class Main {
    /** file name prefix, symbolic name, version, package version (or null), extra headers */
    private static final String[][] WRAPS = {
        {"batik-css-", "org.apache.batik.css", "1.19.0", null},
        {"batik-util-", "org.apache.batik.util", "1.19.0", null},
        {"batik-i18n-", "org.apache.batik.i18n", "1.19.0", null},
        {"batik-constants-", "org.apache.batik.constants", "1.19.0", null},
        {"batik-shared-resources-", "org.apache.batik.shared.resources", "1.19.0", null},
        {"xmlgraphics-commons-", "org.apache.xmlgraphics", "2.11.0", null},
        {"xml-apis-ext-", "org.w3c.css.sac", "1.3.0", "1.3.0"},
        {"junit-", "org.junit", "4.13.2", "4.13.2"},
        {"hamcrest-core-", "org.hamcrest.core", "1.3.0", "1.3.0"},
        {"eclipse-cdt-core-", "org.eclipse.cdt.core;singleton:=true", "8.5.0.202410191453", null,
            "Require-Bundle", "org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.core.filesystem,org.eclipse.core.contenttype",
            "Bundle-Activator", "org.eclipse.cdt.core.CCorePlugin", "Bundle-ActivationPolicy", "lazy"},
    };

    /**
     * These are started at level 2, ahead of org.eclipse.core.runtime at level 4. The other
     * bundles carry no start marker, so config.ini only installs them at the default level 4, and
     * the framework climbs to level 6, past both.
     */
    private static final String[] EARLY = {"org.eclipse.equinox.common", "org.apache.felix.scr", "org.eclipse.equinox.event"};

    public static void main(String[] args) throws Exception {
        // Made absolute so that the reference:file paths and the file URIs written into config.ini
        // do not depend on the current directory.
        File work = new File(args[0]).getAbsoluteFile();
        File cfg = new File(work, "configuration");
        File ws = new File(work, "workspace");
        File wrapped = new File(work, "wrapped");
        // Both folders must exist before wrap writes jars into one and config.ini is written into
        // the other.
        wrapped.mkdirs();
        cfg.mkdirs();
        StringBuilder bundles = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            // Each bundle folder must be an existing directory: otherwise listFiles returns null
            // and the sort below throws NullPointerException.
            File[] jars = new File(args[i]).listFiles((d, n) -> n.endsWith(".jar"));
            // Sorting by path keeps the order of osgi.bundles, and of the wrapped copies, the same
            // from run to run.
            java.util.Arrays.sort(jars);
            for (File jar : jars) {
                String name = symbolicName(jar);
                if (name == null) {
                    // The wrapped copy always carries a Bundle-SymbolicName, so the second lookup
                    // is not null. For the cdt entry, symbolicName strips ";singleton:=true"
                    // again.
                    jar = wrap(jar, wrapped);
                    name = symbolicName(jar);
                }
                // The framework is the one EclipseStarter starts, so it is left out of the bundle
                // list.
                if (name.equals("org.eclipse.osgi")) {
                    continue;
                }
                // reference:file: installs the jar in place instead of copying it into the
                // configuration area, and the entries are separated by commas.
                bundles.append(bundles.length() > 0 ? "," : "").append("reference:file:").append(jar.getAbsolutePath());
                if (java.util.Arrays.asList(EARLY).contains(name)) {
                    bundles.append("@2:start");
                } else if (name.equals("org.eclipse.core.runtime")) {
                    bundles.append("@4:start");
                }
            }
        }
        // osgi.clean=true drops the cached framework state on every start, so jars that were
        // rewrapped or swapped are read afresh. The instance and configuration areas are written
        // as file URIs.
        String ini = "osgi.bundles=" + bundles + "\nosgi.bundles.defaultStartLevel=4\nosgi.startLevel=6\n"
            + "eclipse.application=" + args[1] + "\neclipse.ignoreApp=false\nosgi.clean=true\neclipse.consoleLog=true\n"
            + "osgi.instance.area=" + ws.toURI() + "\nosgi.configuration.area=" + cfg.toURI() + "\n";
        Files.writeString(new File(cfg, "config.ini").toPath(), ini);
        // Blocks until the application returns; the second argument is the optional splash
        // handler, left null.
        Object result = EclipseStarter.run(new String[] {"-configuration", cfg.toURI().toString(), "-data",
            ws.toURI().toString(), "-consoleLog", "-application", args[1]}, null);
        EclipseStarter.shutdown();
        // Any result that is not an Integer, null included, exits with 0.
        System.exit(result instanceof Integer ? (Integer) result : 0);
    }

    /**
     * Returns the header up to its first ';', trimmed: "org.eclipse.cdt.core;singleton:=true"
     * gives "org.eclipse.cdt.core". A jar with no manifest or no header gives null, which tells
     * main to wrap it.
     */
    private static String symbolicName(File jar) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            Manifest mf = jf.getManifest();
            String name = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
            return name == null ? null : name.split(";")[0].trim();
        }
    }

    /** Copies the jar with a generated manifest: its packages exported, everything else imported dynamically. */
    private static File wrap(File jar, File folder) throws IOException {
        String[] wrap = null;
        // There is no break, so when several prefixes match the jar name, the last matching WRAPS
        // row wins.
        for (String[] w : WRAPS) {
            if (jar.getName().startsWith(w[0])) {
                wrap = w;
            }
        }
        // For a jar with no WRAPS row, the symbolic name drops everything from the first "-digit":
        // "foo-bar-1.2.jar" gives "foo-bar", with version 0.0.0 and no package version. A name
        // without "-digit" keeps the whole base name.
        if (wrap == null) {
            String base = jar.getName().replaceFirst("\\.jar$", "");
            wrap = new String[] {base, base.replaceFirst("-[0-9].*$", ""), "0.0.0", null};
        }
        // The copy keeps the jar's file name, so each run overwrites the previous copy in the
        // wrapped folder.
        File out = new File(folder, jar.getName());
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Version 2 makes the framework read the headers with OSGi R4 rules, which
        // Bundle-SymbolicName needs.
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", wrap[1]);
        a.putValue("Bundle-Version", wrap[2]);
        // No Import-Package is computed, so this lets the wrapped classes load any exported
        // package when they first ask for it.
        a.putValue("DynamicImport-Package", "*");
        // Extra headers come as name/value pairs from index 4, since index 3 holds the package
        // version. For the cdt row this adds Require-Bundle, Bundle-Activator and
        // Bundle-ActivationPolicy.
        for (int i = 4; i < wrap.length; i += 2) {
            a.putValue(wrap[i], wrap[i + 1]);
        }
        Set<String> packages = new TreeSet<String>();
        List<JarEntry> entries = new ArrayList<JarEntry>();
        // JarOutputStream throws ZipException on a repeated entry name, so a repeated name is
        // copied only once.
        Set<String> names = new TreeSet<String>();
        try (JarFile jf = new JarFile(jar)) {
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                String n = entry.getName();
                // The old manifest is replaced by mf, which the stream constructor writes.
                // Signature files are dropped because the new manifest no longer holds the digests
                // they sign.
                if (!names.add(n) || n.equalsIgnoreCase("META-INF/MANIFEST.MF") || n.matches("(?i)META-INF/[^/]*\\.(SF|RSA|DSA)")) {
                    continue;
                }
                entries.add(entry);
                // "org/w3c/css/sac/Parser.class" adds "org.w3c.css.sac". Classes in the default
                // package and under META-INF are not exported.
                if (n.endsWith(".class") && n.contains("/") && !n.startsWith("META-INF/")) {
                    packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
                }
            }
            // The TreeSet gives sorted, unique packages, for example
            // "org.junit;version=4.13.2,org.junit.rules;version=4.13.2". A jar without classes
            // gets no Export-Package.
            if (!packages.isEmpty()) {
                StringBuilder exports = new StringBuilder();
                for (String p : packages) {
                    exports.append(exports.length() > 0 ? "," : "").append(p);
                    if (wrap[3] != null) {
                        exports.append(";version=").append(wrap[3]);
                    }
                }
                a.putValue("Export-Package", exports.toString());
            }
            try (OutputStream os = new FileOutputStream(out); JarOutputStream jos = new JarOutputStream(os, mf)) {
                for (JarEntry entry : entries) {
                    // A fresh entry carrying only the name lets the stream compute size, CRC and
                    // compression again, instead of taking the old entry's values.
                    jos.putNextEntry(new JarEntry(entry.getName()));
                    try (InputStream in = jf.getInputStream(entry)) {
                        in.transferTo(jos);
                    }
                    jos.closeEntry();
                }
            }
        }
        return out;
    }
}
