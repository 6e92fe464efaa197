package hmi.network.mib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Module texts in files named after the module ("IF-MIB", "IF-MIB.mib", "if-mib.txt", ...) in
 * one of several directories, or, for a path that is no directory, in classpath resources below
 * that path. Names match ignoring case, extension, and '-' versus '_'.
 */
public class MibResource implements MibUtils.DataResource {

    private static final String[] EXTENSIONS = {"", ".mib", ".my", ".txt", ".smi", ".MIB"};

    private final String[] paths;

    /**
     * @param paths directories or classpath resource paths, searched in this order
     */
    public MibResource(String[] paths) {
        this.paths = paths.clone();
    }

    @Override
    public Reader getMibReader(String moduleName) throws IOException {
        String key = ObjectName.normalize(moduleName);
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            File[] files = new File(path).listFiles(File::isFile);
            if (files != null) {
                for (File file : files) {
                    String base = file.getName().replaceFirst("\\.[^.]*$", "");
                    if (ObjectName.normalize(base).equalsIgnoreCase(key)) {
                        return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                    }
                }
            } else {
                InputStream in = findResource(path, moduleName);
                if (in != null) {
                    return new InputStreamReader(in, StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static InputStream findResource(String path, String moduleName) {
        String prefix = (path.startsWith("/") ? "" : "/") + (path.endsWith("/") ? path : path + "/");
        for (String name : new String[] {moduleName, moduleName.replace('_', '-'), moduleName.replace('-', '_')}) {
            for (String extension : EXTENSIONS) {
                InputStream in = MibResource.class.getResourceAsStream(prefix + name + extension);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }
}
