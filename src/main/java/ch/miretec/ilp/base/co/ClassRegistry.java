/*
 * Keeps one shared instance per name for classes assignable to the model class passed to the
 * constructor. The map is filled by scanning jar entries, by explicit registration, or on demand
 * when getInstance misses. Jar scanning keys each instance by its class's simple name, while
 * getInstance keys it by the name it was asked for. Every path ends in register(String, Object),
 * which overwrites any earlier entry, so each name maps to one instance that is built once with
 * the no-argument constructor and then reused.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.ex.SystemConfigurationException;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassRegistry<T> {

    private static ILogger logger = ILPLogManager.getLogger(ClassRegistry.class);

    /**
     * The key is the simple name for scanned classes but the full name for classes loaded by
     * getInstance, so one class can sit under two keys.
     */
    private Map<String, T> registeredClasses = new HashMap<>();
    /**
     * Only jar scanning checks candidates against this type.
     */
    private Class<T> modelClass;

    public ClassRegistry(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * Register all modeled classes within a jar file
     *
     * @param url URL pointing to jar file
     */
    public void registerClassesInJar(URL url) {
        JarFile jarFile;
        try {
            // The URL's path part is used as a local file path; if it cannot be opened, nothing is
            // registered.
            jarFile = new JarFile(url.getFile());
        }
        catch (IOException e) {
            logger.warn("Cannot read jarFile: " + url + " to register similar classes.");
            return;
        }

        try {
            Enumeration<JarEntry> e = jarFile.entries();

            // Entries include directories and resources, which registerClass ignores because they
            // lack the ".class" suffix.
            while (e.hasMoreElements()) {
                JarEntry element = e.nextElement();
                registerClass(element.toString());
            }
        }
        finally {
            try {
                jarFile.close();
            }
            catch (IOException ex) {
                logger.warn("Cannot close jarFile: " + url);
            }
        }

    }

    /**
     * Register the parameter as a class
     *
     * @param name name (qualified) of class
     */
    public void registerClass(String name) {

        if (name.endsWith(".class")) {
            // Strips the six characters of ".class" and turns slashes into dots, e.g.
            // "com/x/Foo.class" becomes "com.x.Foo".
            String className = name.substring(0, name.length() - 6);
            className = className.replace('/', '.');
            try {
                Class clazz;
                clazz = Class.forName(className);
                // Abstract types and interfaces also pass this test; their newInstance call throws
                // and they are skipped by the Throwable catch.
                if (modelClass.isAssignableFrom(clazz)) {
                    logger.info("Registering class " + className + " as " + clazz.getName() + " and " + clazz.getSimpleName());
                    // Keying by simple name means same-named classes from different packages
                    // collide, and the later one replaces the earlier with a warning.
                    register(clazz.getSimpleName(), clazz.newInstance());
                }
            }
            catch (ClassNotFoundException e1) {
                logger.warn("Could not find class: " + className);
            }
            catch (Throwable e1) {
                // classes that cannot be loaded or instantiated are skipped
            }
        }
    }

    public void register(String name, Class<T> clazz) {
        Object instance;

        try {
            instance = clazz.newInstance();
        }
        catch (InstantiationException e) {
            String msg = "Cannot instantiate instance of class: " + clazz + ". Class must have a zero argument constructor.";
            logger.fatal(msg);
            throw new SystemConfigurationException(msg, e);
        }
        catch (IllegalAccessException e) {
            String msg = "Cannot instantiate instance of class: " + clazz + ". Class must have a public zero argument constructor.";
            logger.fatal(msg);
            throw new SystemConfigurationException(msg, e);
        }
        register(name, instance);
    }

    /**
     * Register an instance under the given name
     *
     * @param name name to register the instance under
     * @param instance instance to register
     */
    public void register(String name, Object instance) {
        Class clazz = instance.getClass();

        // Replacing an entry with an instance of the same class is silent; a warning is logged
        // only when the class changes.
        if (registeredClasses.containsKey(name) && registeredClasses.get(name).getClass() != clazz) {
            logger.warn("Instance with name " + name + " will be overridden with another instance. Currently: " + registeredClasses.get(name).getClass() + ", new: " + clazz);
        }

        // The cast is unchecked, so the instance's type is not verified against T here.
        registeredClasses.put(name, (T) instance);
    }

    public T getInstance(String className) throws SystemConfigurationException {

        T instance = registeredClasses.get(className);
        if (instance == null) {
            try {
                // On a miss the name is treated as a fully qualified class name; any failure, such
                // as an unknown class or a constructor error, is swallowed and reported by the
                // exception below.
                Class clazz = Class.forName(className);
                register(className, (Class<T>) clazz);
                logger.info("Registering class:" + clazz.getName() + " as: " + className);
                instance = registeredClasses.get(className);
            }
            catch (Exception e) {
                // handled below: no instance registered
            }
        }
        if (instance == null) {
            throw new SystemConfigurationException("No Class registered for name: " + className);
        }
        return instance;
    }

    /**
     * returns all registered instances (for use as strategy cache)
     *
     * @return Map of registered instances by name
     */
    public Map<String, T> getRegisteredStrategies() {
        // This is the registry's own map, so changes made through it alter later lookups.
        return registeredClasses;
    }
}
