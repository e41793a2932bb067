package com.lorvitec.cpit;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.util.text.SimpleReplacer;

import java.io.InputStream;
import java.util.Properties;

/**
 * Process configuration: the {@code cpit.properties} file found on the class path, where Java
 * system properties of the same name take precedence.
 */
public class Settings {

    /** Name of the settings resource on the class path. */
    public static final String SETTINGS_RESOURCE = "cpit.properties";

    private static Settings instance;

    private final Properties properties = new Properties();

    private Settings() {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in != null)
                properties.load(in);
            else
                Logger.getLogger(Settings.class).warn(SETTINGS_RESOURCE + " not found on the class path");
        } catch (Exception e) {
            Logger.getLogger(Settings.class).error(e, "Error loading " + SETTINGS_RESOURCE);
        }
    }

    /**
     * Returns the settings of this process, loading them on first use.
     */
    public static synchronized Settings getInstance() {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    /**
     * Returns the value of a setting: the system property of that name if set, else the value of
     * the settings file, else null.
     */
    public String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    /**
     * Returns a replacer of the {@code ${NAME}} macros.
     */
    public SimpleReplacer getReplacer() {
        return new SimpleReplacer();
    }
}
