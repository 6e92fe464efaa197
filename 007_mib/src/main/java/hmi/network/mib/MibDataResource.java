package hmi.network.mib;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A MIB repository: a directory tree of SMI files with any names, each holding one or more
 * modules (e.g. RFC texts). Modules are found by their "NAME DEFINITIONS ::= BEGIN" header; the
 * tree is indexed on the first request.
 */
public class MibDataResource implements MibUtils.DataResource {

    private static final Logger LOGGER = Logger.getLogger(MibDataResource.class.getName());
    private static final Pattern HEADER = Pattern.compile(
            "^[ \\t]*([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*(?:IMPLICIT\\s+TAGS\\s*)?::=\\s*BEGIN\\b", Pattern.MULTILINE);
    private static final Pattern END = Pattern.compile("^[ \\t]*END[ \\t]*$", Pattern.MULTILINE);

    private final Path repository;
    /** Module text by normalized module name; null until indexed. */
    private Map<String, String> modules;

    /**
     * @param mib      the Mib the modules are loaded into by {@link MibUtils#load}; the lookup
     *                 itself does not need it
     * @param repoPath the repository directory
     */
    public MibDataResource(Mib mib, String repoPath) {
        this.repository = Paths.get(repoPath);
    }

    @Override
    public synchronized Reader getMibReader(String moduleName) throws IOException {
        if (modules == null) {
            modules = index();
        }
        String text = modules.get(ObjectName.normalize(moduleName));
        return text == null ? null : new StringReader(text);
    }

    private Map<String, String> index() throws IOException {
        Map<String, String> index = new HashMap<>();
        if (!Files.isDirectory(repository)) {
            LOGGER.warning(() -> "MIB repository is no directory: " + repository);
            return index;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(repository)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            Matcher header = HEADER.matcher(text);
            if (!header.find()) {
                continue;
            }
            while (true) {
                int start = header.start();
                String name = header.group(1);
                boolean more = header.find();
                String section = text.substring(start, more ? header.start() : text.length());
                Matcher end = END.matcher(section);
                int cut = section.length();
                while (end.find()) {
                    cut = end.end();
                }
                index.putIfAbsent(ObjectName.normalize(name), section.substring(0, cut));
                if (!more) {
                    break;
                }
            }
        }
        LOGGER.fine(() -> "MIB repository " + repository + " holds " + index.size() + " modules");
        return index;
    }
}
