package com.lorvitec.cpit.util.classpath;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds folders and jars to the class path of the running JVM, so that classes loaded later with
 * Class.forName see them.
 * <p>On Java 9 and later this calls the system class loader's appendToClassPathForInstrumentation
 * through reflection, which needs the JVM option
 * {@code --add-opens java.base/jdk.internal.loader=ALL-UNNAMED}.
 */
public class ClassPathLoader {

    /**
     * Adds path to the system class path: a folder is added with every *.jar in it, a file is
     * added as a jar. A path that does not exist adds nothing.
     * @param path a folder or a jar file
     * @throws ReflectiveOperationException if the system class loader cannot be extended
     */
    public static void addFile(String path) throws ReflectiveOperationException {
        File file = new File(path);
        List<File> entries = new ArrayList<File>();
        if (file.isDirectory()) {
            entries.add(file);
            File[] jars = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            Arrays.sort(jars);
            entries.addAll(Arrays.asList(jars));
        } else if (file.isFile()) {
            entries.add(file);
        }
        if (entries.isEmpty()) {
            return;
        }
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Method append = cl.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
        append.setAccessible(true);
        for (File entry : entries) {
            append.invoke(cl, entry.getAbsolutePath());
        }
    }
}
