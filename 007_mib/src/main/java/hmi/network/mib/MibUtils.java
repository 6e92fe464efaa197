package hmi.network.mib;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Loading MIB modules on demand and moving module definitions into a Mib.
 */
public final class MibUtils {

    /** A source of SMI module text by module name. */
    public interface DataResource {

        /**
         * @param moduleName e.g. "IF-MIB" ('-' and '_' are equivalent)
         * @return a reader over SMI text holding that module, or null when this resource has none
         */
        Reader getMibReader(String moduleName) throws IOException;
    }

    private static final Logger LOGGER = Logger.getLogger(MibUtils.class.getName());
    private static final Pattern COMMENT = Pattern.compile("--.*?(--|$)", Pattern.MULTILINE);
    private static final Pattern IMPORTS = Pattern.compile("\\bIMPORTS\\b(.*?);", Pattern.DOTALL);
    private static final Pattern FROM = Pattern.compile("\\bFROM\\s+([A-Za-z][\\w-]*)");

    private MibUtils() {
    }

    /**
     * Loads the named modules that the Mib does not hold yet from the resource, together with the
     * modules they import, directly or not, that the resource holds. All these texts go to one
     * {@link MibLoader} call with multiple definitions ignored, so modules already loaded are kept
     * and their texts only serve the parser. Null or empty names are skipped; a null resource
     * loads nothing.
     *
     * @throws MibException when the resource lacks a named module or its text cannot be loaded
     */
    public static void load(Mib mib, DataResource resource, String... namespaces) throws MibException {
        if (resource == null || namespaces == null) {
            return;
        }
        synchronized (mib) {
            List<String> missing = Arrays.stream(namespaces)
                    .filter(ns -> ns != null && !ns.isEmpty() && mib.getMibDefinition(ns) == null)
                    .distinct().collect(Collectors.toList());
            if (missing.isEmpty()) {
                return;
            }
            Map<String, String> texts = collectTexts(resource, missing);
            MibLoader loader = new MibLoader(mib);
            loader.setIgnoreMultipleMibDefintions(true);
            try {
                loader.load(texts.values().stream().map(StringReader::new).toArray(Reader[]::new));
            } catch (IOException e) {
                throw new MibException("Cannot load MIB modules " + texts.keySet(), e);
            }
            for (String ns : missing) {
                if (mib.getMibDefinition(ns) == null) {
                    throw new MibException("MIB module " + ns + " not defined by the text of its resource");
                }
            }
        }
    }

    /** Module texts by normalized name: the named modules and their imports held by the resource. */
    private static Map<String, String> collectTexts(DataResource resource, List<String> modules) throws MibException {
        Map<String, String> texts = new LinkedHashMap<>();
        Set<String> tried = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>(modules);
        while (!queue.isEmpty()) {
            String module = queue.poll();
            if (!tried.add(ObjectName.normalize(module))) {
                continue;
            }
            String text = read(resource, module);
            if (text == null) {
                if (modules.contains(module)) {
                    throw new MibException("MIB module not found: " + module);
                }
                LOGGER.fine(() -> "Imported MIB module " + module + " not in the resource");
                continue;
            }
            texts.put(ObjectName.normalize(module), text);
            queue.addAll(imports(text));
        }
        return texts;
    }

    private static String read(DataResource resource, String module) throws MibException {
        try (Reader reader = resource.getMibReader(module)) {
            if (reader == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } catch (IOException e) {
            throw new MibException("Cannot read MIB module " + module, e);
        }
    }

    /** The module names of the IMPORTS clauses of an SMI text. */
    static List<String> imports(String text) {
        List<String> modules = new ArrayList<>();
        Matcher clause = IMPORTS.matcher(COMMENT.matcher(text).replaceAll(" "));
        while (clause.find()) {
            Matcher from = FROM.matcher(clause.group(1));
            while (from.find()) {
                modules.add(from.group(1));
            }
        }
        return modules;
    }

    /**
     * Adds the modules to mib, which links their nodes into its OID tree; a module belonging to
     * another Mib is moved.
     *
     * @param replace whether a module mib already holds is replaced; otherwise it is kept and the
     *                new one skipped
     */
    public static void transfer(Mib mib, List<MibDefinition> definitions, boolean replace) {
        for (MibDefinition definition : definitions) {
            if (replace || mib.getMibDefinition(definition.getName()) == null) {
                mib.addMibDefinition(definition);
            }
        }
    }
}
