package hmi.network.sql.impl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Lists the resources of a class path, as '/'-separated names relative to their directory or jar
 * root (e.g. "mibs/IF-MIB.mib").
 */
class Resources {

    private Resources() {
    }

    /**
     * The names of all files of the class path (entries separated by the platform's path
     * separator; directories and jars, following a jar manifest's Class-Path) that match the
     * pattern as a whole. Missing or unreadable entries are skipped.
     */
    static Collection<String> getResources(final Pattern pattern, final String classPath) {
        final List<String> resources = new ArrayList<>();
        final List<File> seen = new ArrayList<>();
        for (final String element : classPath.split(File.pathSeparator)) {
            if (!element.isEmpty()) {
                collect(new File(element), pattern, resources, seen);
            }
        }
        // A name found in two entries is loaded from the first, so it is listed once.
        return new ArrayList<>(new LinkedHashSet<>(resources));
    }

    private static void collect(final File element, final Pattern pattern, final List<String> resources, final List<File> seen) {
        final File file = element.getAbsoluteFile();
        if (seen.contains(file)) {
            return;
        }
        seen.add(file);
        if (file.isDirectory()) {
            final Path root = file.toPath();
            final List<String> found = new ArrayList<>();
            try {
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(final Path p, final BasicFileAttributes attrs) {
                        final String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                        if (Files.isRegularFile(p) && pattern.matcher(name).matches()) {
                            found.add(name);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(final Path p, final IOException ex) {
                        // an unreadable subdirectory has no resources; the walk goes on
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (final IOException ex) {
                // an unreadable directory has no resources
            }
            found.stream().sorted().forEach(resources::add);
        } else if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                final Enumeration<? extends ZipEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && pattern.matcher(entry.getName()).matches()) {
                        resources.add(entry.getName());
                    }
                }
                final Manifest manifest = jar.getManifest();
                final String manifestClassPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                if (manifestClassPath != null) {
                    for (final String url : manifestClassPath.trim().split("\\s+")) {
                        try {
                            final File referenced = url.startsWith("file:") ? new File(URI.create(url)) : new File(file.getParentFile(), url);
                            collect(referenced, pattern, resources, seen);
                        } catch (final IllegalArgumentException ex) {
                            // a Class-Path entry that names no file
                        }
                    }
                }
            } catch (final IOException | IllegalArgumentException ex) {
                // not a jar
            }
        }
    }
}
