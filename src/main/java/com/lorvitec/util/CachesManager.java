package com.lorvitec.util;

import com.lorvitec.cpit.logger.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of caches and functions (reload hooks), run on request by
 * {@link #clearCache(String)}.
 */
public class CachesManager {

    /** Flag of the clear specification: run only the functions, leave the plain caches alone. */
    public static final String SKIP_NOT_FUNCTION = "SKIP_NOT_FUNCTION";
    /** Key of the clear specification: the functions to run, separated by ','. */
    public static final String FUNCTIONS = "FUNCTIONS";

    private static Logger logger = Logger.getLogger(CachesManager.class);

    private static final Map<String, Runnable> caches = new ConcurrentHashMap<String, Runnable>();
    private static final Map<String, Runnable> functions = new ConcurrentHashMap<String, Runnable>();

    /**
     * Registers a cache under name; clear empties it.
     */
    public static void registerCache(String name, Runnable clear) {
        caches.put(name, clear);
    }

    /**
     * Registers a function (a reload hook) under name.
     */
    public static void registerFunction(String name, Runnable function) {
        functions.put(name, function);
    }

    /**
     * Clears the registered caches and runs the registered functions, as spec selects. spec is a
     * '|'-separated list of the flag {@link #SKIP_NOT_FUNCTION} and the entry
     * {@link #FUNCTIONS}=name,name... (only these functions run). Null or empty clears every cache
     * and runs every function. An exception of a cache or function stops the rest.
     * @param spec the clear specification, e.g. "SKIP_NOT_FUNCTION|FUNCTIONS=SERVICEURLUPDATER"
     */
    public static void clearCache(String spec) {
        boolean skipCaches = false;
        Set<String> selected = null;
        if (spec != null) {
            for (String token : spec.split("\\|")) {
                token = token.trim();
                if (SKIP_NOT_FUNCTION.equals(token)) {
                    skipCaches = true;
                } else if (token.startsWith(FUNCTIONS + "=")) {
                    selected = new HashSet<String>(Arrays.asList(token.substring(FUNCTIONS.length() + 1).split("\\s*,\\s*")));
                } else if (token.length() > 0) {
                    logger.warn("Clear cache: unknown entry ignored: " + token);
                }
            }
        }
        if (!skipCaches) {
            for (Map.Entry<String, Runnable> cache : caches.entrySet()) {
                logger.info("Clearing cache " + cache.getKey());
                cache.getValue().run();
            }
        }
        for (Map.Entry<String, Runnable> function : functions.entrySet()) {
            if (selected == null || selected.contains(function.getKey())) {
                logger.info("Running cache function " + function.getKey());
                function.getValue().run();
            }
        }
        if (selected != null) {
            selected.removeAll(functions.keySet());
            if (!selected.isEmpty()) {
                logger.warn("Clear cache: no function registered for " + selected);
            }
        }
    }
}
