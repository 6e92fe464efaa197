package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiDefaultValue;
import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiNotificationType;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiTextualConvention;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.smi.SmiVariable;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads SMI (SMIv1/SMIv2) module texts into a {@link Mib}, parsed with jsmiparser, and the
 * project's XML form.
 * <p>
 * Imports: a loaded module's IMPORTS that are not among the texts of the same call are taken, in
 * this order, from the texts of modules loaded earlier into the same Mib by a MibLoader, from the
 * shipped modules on the class path ({@code /mibs/<MODULE>.mib}) and, for SNMPv2-CONF, from a
 * built-in text declaring its macros. Such modules only serve the parser; they are not added to
 * the Mib. Modules the Mib got from XML have no text and serve no imports.
 * <p>
 * Every problem of severity ERROR or FATAL reported by the parser fails the whole call with a
 * {@link MibException} listing them; the Mib is then left unchanged.
 */
public class MibLoader {

    private static final Logger LOGGER = Logger.getLogger(MibLoader.class.getName());

    /** Class path folder of the shipped modules. */
    private static final String SHIPPED_MIBS = "/mibs/";

    /** The module texts each Mib got from MibLoaders, by normalized module name. */
    private static final Map<Mib, Map<String, Source>> LOADED_TEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Shipped module texts read so far, by module name. */
    private static final Map<String, Source> SHIPPED = new ConcurrentHashMap<>();

    /** SNMPv2-CONF (RFC 2580) declares only macros; this stands in when no text is found. */
    private static final String SNMPV2_CONF = "SNMPv2-CONF DEFINITIONS ::= BEGIN\n"
            + "OBJECT-GROUP MACRO ::= BEGIN END\n"
            + "NOTIFICATION-GROUP MACRO ::= BEGIN END\n"
            + "MODULE-COMPLIANCE MACRO ::= BEGIN END\n"
            + "AGENT-CAPABILITIES MACRO ::= BEGIN END\n"
            + "END\n";

    /**
     * SMIv1 modules whose imports the parser maps to SNMPv2-SMI and SNMPv2-TC (its option
     * convertV1ImportsToV2), so their texts are not needed.
     */
    private static final Set<String> V1_MODULES = Set.of("RFC1065-SMI", "RFC1155-SMI", "RFC-1212", "RFC1213-MIB");

    /** Names {@link Syntax} takes as ASN.1 base type; their SMI definitions add nothing. */
    private static final Set<String> BASE_TYPES = Set.of("INTEGER", "Integer32", "Unsigned32", "Gauge32",
            "Counter32", "Counter64", "TimeTicks", "IpAddress", "OBJECT IDENTIFIER", Syntax.ASN1BASETYPE_OCTETSTRING,
            "BITS", "Opaque", "Counter", "Gauge", "NetworkAddress");

    private final Mib mib;
    private boolean singleThreaded;
    private boolean ignoreMultipleMibDefinitions;

    /**
     * @param mib the Mib the modules are added to
     */
    public MibLoader(Mib mib) {
        this.mib = mib;
    }

    /**
     * @param singleThreaded true: files are read one after another; false (default): in parallel.
     *                       Parsing and building the model always run on the calling thread.
     * @return this loader
     */
    public MibLoader setSingleThreaded(boolean singleThreaded) {
        this.singleThreaded = singleThreaded;
        return this;
    }

    /**
     * @param ignore true: a module already in the Mib, or given twice, keeps its first definition
     *               and the later one is skipped; false (default): that is a {@link MibException}
     */
    public void setIgnoreMultipleMibDefintions(boolean ignore) {
        this.ignoreMultipleMibDefinitions = ignore;
    }

    /**
     * Loads every file matching a glob in one directory, e.g. "/path/mibs/*.mib". A path naming
     * a directory loads all its files. Glob characters are allowed in the file name part only.
     *
     * @throws IOException    when the directory or a file cannot be read
     * @throws MibException   when a module is invalid, unresolvable or loaded twice
     */
    public void loadMibs(String dirGlob) throws MibException, IOException {
        Path path = Paths.get(dirGlob);
        Path dir;
        String glob;
        if (Files.isDirectory(path)) {
            dir = path;
            glob = "*";
        } else {
            dir = path.getParent() != null ? path.getParent() : Paths.get(".");
            glob = path.getFileName().toString();
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, glob)) {
            for (Path file : stream) {
                if (Files.isRegularFile(file)) {
                    files.add(file);
                }
            }
        }
        Collections.sort(files);
        if (files.isEmpty()) {
            LOGGER.warning(() -> "No MIB file matches " + dirGlob);
        }
        LOGGER.fine(() -> "Loading " + files.size() + " MIB files matching " + dirGlob);
        Stream<Path> stream = singleThreaded ? files.stream() : files.parallelStream();
        List<Source> sources;
        try {
            sources = stream.map(file -> {
                try {
                    return new Source(file.toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).collect(Collectors.toList());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        load(sources);
    }

    /**
     * Loads module texts, in any order; each reader is read to its end and closed.
     *
     * @throws IOException  when a reader fails
     * @throws MibException when a module is invalid, unresolvable or loaded twice
     */
    public void load(Reader[] readers) throws MibException, IOException {
        List<Source> sources = new ArrayList<>();
        for (int i = 0; i < readers.length; i++) {
            StringBuilder text = new StringBuilder();
            try (Reader reader = readers[i]) {
                char[] buffer = new char[8192];
                for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            }
            sources.add(new Source(null, text.toString()));
        }
        load(sources);
    }

    /**
     * Loads modules of the project's XML form (see {@link MibDefLoader}); modules already in the
     * Mib are handled as for SMI text.
     */
    public void loadXML(InputSource[] sources) throws MibException, IOException, SAXException {
        List<MibDefinition> definitions = MibDefLoader.parseXML(mib.getNameMapper(), sources);
        synchronized (mib) {
            if (!ignoreMultipleMibDefinitions) {
                Set<String> seen = new HashSet<>();
                for (MibDefinition definition : definitions) {
                    if (mib.getMibDefinition(definition.getName()) != null
                            || !seen.add(key(definition.getName()))) {
                        throw new MibException("MIB module " + definition.getName() + " is defined more than once");
                    }
                }
            }
            MibUtils.transfer(mib, definitions, false);
        }
    }

    private void load(List<Source> sources) throws MibException {
        synchronized (mib) {
            Map<String, Source> registered = new HashMap<>(LOADED_TEXTS.getOrDefault(mib, Map.of()));
            Map<String, String> added = new LinkedHashMap<>();
            Map<String, Source> skipped = new HashMap<>();
            List<Source> input = new ArrayList<>();
            for (Source source : sources) {
                if (source.modules.isEmpty()) {
                    throw new MibException("No MIB module (\"DEFINITIONS ::= BEGIN\") in " + source.label);
                }
                boolean used = false;
                for (String module : source.modules) {
                    String key = key(module);
                    if (mib.getMibDefinition(module) == null && !added.containsKey(key)) {
                        added.put(key, module);
                        used = true;
                    } else if (ignoreMultipleMibDefinitions) {
                        LOGGER.info(() -> "MIB module " + module + " of " + source.label + " is already loaded; skipped");
                        skipped.putIfAbsent(key, source);
                    } else {
                        throw new MibException("MIB module " + module + " of " + source.label
                                + (added.containsKey(key) ? " is given twice" : " is already loaded"));
                    }
                }
                if (used) {
                    input.add(source);
                }
            }
            if (input.isEmpty()) {
                return;
            }
            addImports(input, registered, skipped);
            SmiMib smiMib = parse(input);
            Map<SmiType, Syntax> syntaxes = new IdentityHashMap<>();
            List<MibDefinition> definitions = new ArrayList<>();
            for (String module : added.values()) {
                SmiModule smiModule = smiMib.findModule(module);
                if (smiModule == null) {
                    throw new MibException("MIB module " + module + " not found by the parser");
                }
                definitions.add(toDefinition(smiModule, syntaxes));
            }
            for (MibDefinition definition : definitions) {
                mib.addMibDefinition(definition);
            }
            Map<String, Source> texts = LOADED_TEXTS.computeIfAbsent(mib, m -> new ConcurrentHashMap<>());
            for (Source source : input) {
                for (String module : source.modules) {
                    if (added.containsKey(key(module))) {
                        texts.put(key(module), source);
                    }
                }
            }
            LOGGER.fine(() -> "Loaded MIB modules " + added.values());
        }
    }

    /** A module name as compared: '-' and '_' are equivalent. */
    private static String key(String module) {
        return module.replace('_', '-');
    }

    /** Adds to input the texts of the imported modules it lacks, transitively, as far as found. */
    private void addImports(List<Source> input, Map<String, Source> registered, Map<String, Source> skipped) {
        Set<String> known = new HashSet<>();
        Deque<String> wanted = new ArrayDeque<>();
        for (Source source : input) {
            source.modules.forEach(m -> known.add(key(m)));
            wanted.addAll(source.imports);
        }
        while (!wanted.isEmpty()) {
            String module = wanted.poll();
            String key = key(module);
            if (!known.add(key)) {
                continue;
            }
            if (V1_MODULES.contains(module)) {
                wanted.add("SNMPv2-SMI");
                wanted.add("SNMPv2-TC");
                continue;
            }
            Source source = registered.get(key);
            if (source == null) {
                source = skipped.get(key);
            }
            if (source == null) {
                source = shipped(module);
            }
            if (source == null && "SNMPv2-CONF".equals(module)) {
                source = new Source("built-in SNMPv2-CONF", SNMPV2_CONF);
            }
            if (source == null) {
                LOGGER.fine(() -> "No text for imported MIB module " + module);
                continue;
            }
            if (!input.contains(source)) {
                input.add(source);
                source.modules.forEach(m -> known.add(key(m)));
                wanted.addAll(source.imports);
            }
        }
    }

    /** The shipped module text /mibs/MODULE.mib on the class path, or null. */
    private static Source shipped(String module) {
        Source cached = SHIPPED.get(module);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = MibLoader.class.getResourceAsStream(SHIPPED_MIBS + module + ".mib")) {
            if (in == null) {
                return null;
            }
            Source source = new Source("classpath:" + SHIPPED_MIBS + module + ".mib",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
            SHIPPED.put(module, source);
            return source;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read shipped MIB module " + module, e);
            return null;
        }
    }

    /** Runs jsmiparser over the texts; any ERROR or FATAL problem is a MibException. */
    private static SmiMib parse(List<Source> input) throws MibException {
        List<String> problems = new ArrayList<>();
        SmiDefaultParser parser = new SmiDefaultParser(new AbstractProblemEventHandler() {
            @Override
            public void handle(ProblemEvent event) {
                super.handle(event);
                String text = event.getLocation() != null
                        ? event.getLocation() + ": " + event.getLocalizedMessage() : event.getLocalizedMessage();
                if (event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0) {
                    problems.add(text);
                } else {
                    LOGGER.fine(() -> event.getSeverity() + " " + text);
                }
            }
        });
        List<URL> urls = new ArrayList<>();
        for (Source source : input) {
            urls.add(source.url());
        }
        parser.getOptions().setConvertV1ImportsToV2(true);
        parser.getFileParserPhase().setInputUrls(urls);
        SmiMib smiMib;
        try {
            smiMib = parser.parse();
        } catch (RuntimeException e) {
            problems.add(String.valueOf(e.getMessage()));
            throw new MibException("Cannot parse MIB modules:\n" + String.join("\n", problems), e);
        }
        if (!problems.isEmpty()) {
            throw new MibException("Cannot parse MIB modules:\n" + String.join("\n", problems));
        }
        return smiMib;
    }

    /**
     * Builds the model of one parsed module: OBJECT-TYPEs become ObjectTypes, every other OID
     * value (OBJECT IDENTIFIER, MODULE-IDENTITY, OBJECT-IDENTITY, groups, compliances) an
     * ObjectIdentifier; notifications are skipped.
     */
    private static MibDefinition toDefinition(SmiModule module, Map<SmiType, Syntax> syntaxes) {
        MibDefinition definition = new MibDefinition(module.getId());
        for (SmiSymbol symbol : module.getSymbols()) {
            if (!(symbol instanceof SmiOidValue) || symbol instanceof SmiNotificationType) {
                continue;
            }
            SmiOidValue value = (SmiOidValue) symbol;
            if (value.getNode() == null) {
                LOGGER.warning(() -> "No OID for " + module.getId() + "." + value.getId() + "; skipped");
                continue;
            }
            Oid oid = new Oid(value.getOidStr());
            definition.add(value instanceof SmiObjectType ? toObjectType((SmiObjectType) value, oid, syntaxes)
                    : new ObjectIdentifier(value.getId(), oid));
        }
        return definition;
    }

    private static ObjectType toObjectType(SmiObjectType object, Oid oid, Map<SmiType, Syntax> syntaxes) {
        Syntax syntax;
        SmiType type = object.getType();
        if (object instanceof SmiTable) {
            SmiType element = type == null ? null : type.getElementType();
            syntax = new Syntax("SEQUENCE OF " + (element == null ? "" : element.getId()));
        } else if (object instanceof SmiRow) {
            syntax = new Syntax(type == null ? "SEQUENCE" : type.getId());
        } else {
            syntax = toSyntax(type, syntaxes);
        }
        ObjectType objectType = new ObjectType(object.getId(), oid, syntax, toAccess(object));
        objectType.setDescription(object.getDescription());
        if (object instanceof SmiRow) {
            SmiRow row = (SmiRow) object;
            if (row.getIndexes() != null) {
                for (SmiIndex index : row.getIndexes()) {
                    objectType.addIndexElement(new ObjectType.IndexElement(index.getColumn().getId(), index.isImplied()));
                }
            }
            if (row.getAugments() != null) {
                objectType.setAugments(row.getAugments().getId());
            }
        }
        if (object instanceof SmiVariable && ((SmiVariable) object).getDefaultValue() != null) {
            objectType.setDefaultValue(toDefaultValue(object.getId(), ((SmiVariable) object).getDefaultValue(), syntax));
        }
        return objectType;
    }

    private static MibAttribute.Access toAccess(SmiObjectType object) {
        if (object.getAccessAll() == null) {
            return MibAttribute.Access.NOT_ACCESSIBLE;
        }
        try {
            return MibAttribute.Access.fromSmi(object.getAccessAll().toString());
        } catch (IllegalArgumentException e) {
            LOGGER.fine(() -> "Access " + object.getAccessAll() + " of " + object.getId() + " taken as not-accessible");
            return MibAttribute.Access.NOT_ACCESSIBLE;
        }
    }

    /**
     * The syntax of a type: base types by name, named types (textual conventions, type
     * assignments) shared and based on their parent, anonymous refinements new each time.
     */
    private static Syntax toSyntax(SmiType type, Map<SmiType, Syntax> syntaxes) {
        if (type == null) {
            return new Syntax(Syntax.ASN1BASETYPE_OCTETSTRING);
        }
        String name = type.getId();
        if (name != null && (BASE_TYPES.contains(name) || type.getBaseType() == null)) {
            return new Syntax(name);
        }
        Syntax syntax = name != null ? syntaxes.get(type) : null;
        if (syntax != null) {
            return syntax;
        }
        Syntax parent = toSyntax(type.getBaseType(), syntaxes);
        if (name != null) {
            syntax = new Syntax(name, parent);
            if (type instanceof SmiTextualConvention && ((SmiTextualConvention) type).getDisplayHint() != null) {
                syntax.setDisplayHint(((SmiTextualConvention) type).getDisplayHint());
            }
            syntaxes.put(type, syntax);
        } else if (type.getBaseType().getId() != null && BASE_TYPES.contains(type.getBaseType().getId())) {
            syntax = new Syntax(type.getBaseType().getId());
        } else {
            syntax = new Syntax(parent.getName(), parent);
        }
        List<SmiNamedNumber> named = type.getEnumValues() != null ? type.getEnumValues() : type.getBitFields();
        if (named != null) {
            MibEnum mibEnum = new MibEnum();
            for (SmiNamedNumber number : named) {
                mibEnum.addEntry(new MibEnum.Entry(number.getValue().intValue(), number.getId()));
            }
            syntax.setEnum(mibEnum);
        }
        List<SmiRange> ranges = type.getSizeConstraints() != null ? type.getSizeConstraints() : type.getRangeConstraints();
        if (ranges != null && !ranges.isEmpty()) {
            syntax.setSize(new Ranges(ranges.stream()
                    .map(r -> new Ranges.Range(toLong(r.getMinValue()), toLong(r.getMaxValue())))
                    .toArray(Ranges.Range[]::new)));
        }
        return syntax;
    }

    /** A range bound as long, clamped (Counter64 bounds exceed it). */
    private static long toLong(BigInteger value) {
        if (value.bitLength() >= Long.SIZE) {
            return value.signum() < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return value.longValue();
    }

    /** The DEFVAL as value of the syntax, or null when it does not convert. */
    private static ASN1Class toDefaultValue(String object, SmiDefaultValue value, Syntax syntax) {
        try {
            if (value.getEnumValue() != null) {
                return syntax.convertString2ASN1Object(value.getEnumValue().getId(), Syntax.Format.asn1Format, null);
            }
            if (value.getIntegerValue() != null) {
                return syntax.convertString2ASN1Object(value.getIntegerValue().toString(), Syntax.Format.asn1Format, null);
            }
            if (value.getHexStringValue() != null || value.getBinaryStringValue() != null) {
                boolean hex = value.getHexStringValue() != null;
                String digits = hex ? value.getHexStringValue() : value.getBinaryStringValue();
                if (syntax.isEncodedAsNumber()) {
                    String number = digits.isEmpty() ? "0" : new BigInteger(digits, hex ? 16 : 2).toString();
                    return syntax.convertString2ASN1Object(number, Syntax.Format.asn1Format, null);
                }
                if (hex) {
                    return syntax.convertString2ASN1Object(digits, Syntax.Format.asn1Format, null);
                }
                byte[] bytes = new byte[(digits.length() + 7) / 8];
                for (int i = 0; i < digits.length(); i++) {
                    if (digits.charAt(i) == '1') {
                        bytes[i / 8] |= (byte) (0x80 >> (i % 8));
                    }
                }
                return new OctetString(bytes);
            }
            if (value.getCStringValue() != null) {
                return OctetString.valueOf(value.getCStringValue());
            }
            if (value.getBitsValue() != null) {
                int max = value.getBitsValue().stream().mapToInt(b -> b.getValue().intValue()).max().orElse(-1);
                byte[] bytes = new byte[max < 0 ? 0 : max / 8 + 1];
                for (SmiNamedNumber bit : value.getBitsValue()) {
                    int n = bit.getValue().intValue();
                    bytes[n / 8] |= (byte) (0x80 >> (n % 8));
                }
                return new OctetString(bytes);
            }
            if (value.getOidValue() != null && value.getOidValue().getNode() != null) {
                return new Oid(value.getOidValue().getOidStr());
            }
            if (value.getOidNode() != null) {
                return new Oid(value.getOidNode().getOidStr());
            }
        } catch (NotConvertableException | RuntimeException e) {
            LOGGER.log(Level.FINE, "DEFVAL of " + object + " not converted", e);
        }
        return null;
    }

    /** One SMI text with the names of the modules it defines and imports. */
    private static final class Source {

        final String label;
        final String text;
        final List<String> modules = new ArrayList<>();
        final List<String> imports = new ArrayList<>();

        /**
         * @param label names the text in messages; null: its first module
         */
        Source(String label, String text) {
            this.text = text;
            scan(words(text));
            this.label = label != null ? label : modules.isEmpty() ? "text without module" : modules.get(0);
        }

        /** Collects "X DEFINITIONS" module names and the "FROM X" names of IMPORTS clauses. */
        private void scan(List<String> words) {
            boolean inImports = false;
            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);
                if ("DEFINITIONS".equals(word) && i > 0) {
                    int j = i - 1;
                    if ("}".equals(words.get(j))) {
                        while (j > 0 && !"{".equals(words.get(j))) {
                            j--;
                        }
                        j--;
                    }
                    if (j >= 0) {
                        modules.add(words.get(j));
                    }
                } else if ("IMPORTS".equals(word)) {
                    inImports = true;
                } else if (";".equals(word)) {
                    inImports = false;
                } else if (inImports && "FROM".equals(word) && i + 1 < words.size()) {
                    imports.add(words.get(i + 1));
                }
            }
        }

        /** The words, ';', '{' and '}' of an SMI text, without comments and quoted strings. */
        private static List<String> words(String text) {
            List<String> words = new ArrayList<>();
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (c == '"') {
                    int end = text.indexOf('"', i + 1);
                    i = end < 0 ? n : end + 1;
                } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                    // a comment ends at the next "--" or at the end of the line
                    i += 2;
                    while (i < n && text.charAt(i) != '\n' && text.charAt(i) != '\r'
                            && !(text.charAt(i) == '-' && i + 1 < n && text.charAt(i + 1) == '-')) {
                        i++;
                    }
                    if (i < n && text.charAt(i) == '-') {
                        i += 2;
                    }
                } else if (Character.isLetter(c)) {
                    int start = i;
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '-'
                            || text.charAt(i) == '_')
                            && !(text.charAt(i) == '-' && i + 1 < n && text.charAt(i + 1) == '-')) {
                        i++;
                    }
                    words.add(text.substring(start, i));
                } else {
                    if (c == ';' || c == '{' || c == '}') {
                        words.add(String.valueOf(c));
                    }
                    i++;
                }
            }
            return words;
        }

        /** An in-memory URL over the text, named after the label for the parser's messages. */
        URL url() {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            URLStreamHandler handler = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(bytes);
                        }
                    };
                }
            };
            try {
                return new URL("mib", null, -1, label, handler);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
