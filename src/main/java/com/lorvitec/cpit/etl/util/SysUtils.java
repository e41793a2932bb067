package com.lorvitec.cpit.etl.util;

/**
 * System helpers of the ETL engine.
 */
public class SysUtils {

    private SysUtils() {
    }

    /**
     * Creates an instance of the named class through its public no-argument constructor.
     */
    public static Object createInstance(String className) throws Exception {
        return Class.forName(className).getConstructor().newInstance();
    }
}
