/*
 * Turns a configured action type into a new Action object by reflection. getAction first swaps any
 * of the five short names for its class name, then createInstance loads that class and calls its
 * public no-argument constructor, and the result is checked to be an Action before it is returned.
 * Each call builds a fresh instance, and nothing is cached between calls.
 */
package com.lorvitec.scheduler.task.action;

import java.lang.reflect.Constructor;

public class ActionFactory {

    public static final String UPLOAD_ACTION = "UPLOAD";
    public static final String PROCESS_EXECUTOR_ACTION = "PROCESS_EXECUTOR";
    public static final String DOWNLOAD_ACTION = "DOWNLOAD";
    public static final String DELETE_ACTION = "DELETE";
    public static final String SHELL_ACTION = "SHELL";

    private static final String UPLOAD_ACTION_CLASS = "com.lorvitec.scheduler.task.action.UploaderAction";
    private static final String PROCESS_EXECUTOR_ACTION_CLASS = "com.lorvitec.scheduler.task.action.ProcessExecutorAction";
    private static final String DOWNLOAD_ACTION_CLASS = "com.lorvitec.scheduler.task.action.DownloaderAction";
    private static final String DELETE_ACTION_CLASS = "com.lorvitec.scheduler.task.action.DeleteFileAction";
    private static final String SHELL_ACTION_CLASS = "com.lorvitec.scheduler.task.action.ShellAction";

    /**
     * A short name such as "SHELL" is mapped to its class name. Any other string passes through
     * unchanged and is loaded as a fully qualified class name.
     */
    public static Action getAction(String type) throws Exception {
        // Every path either assigns act or throws, so getAction never returns null.
        Action act = null;
        // Conversion to classname
        if (UPLOAD_ACTION.equals(type)) {
            type = UPLOAD_ACTION_CLASS;
        } else {
            // Matching uses exact, case-sensitive equals on the constants, so "shell" is not
            // mapped and is tried as a class name; a null type matches nothing and
            // Class.forName(null) then throws NullPointerException.
            if (PROCESS_EXECUTOR_ACTION.equals(type)) {
                type = PROCESS_EXECUTOR_ACTION_CLASS;
            } else {
                if (DOWNLOAD_ACTION.equals(type)) {
                    type = DOWNLOAD_ACTION_CLASS;
                } else {
                    if (DELETE_ACTION.equals(type)) {
                        type = DELETE_ACTION_CLASS;
                    } else {
                        if (SHELL_ACTION.equals(type)) {
                            type = SHELL_ACTION_CLASS;
                        }
                    }
                }
            }
        }

        // The class must be on the classpath and have a public no-argument constructor. Otherwise
        // ClassNotFoundException or NoSuchMethodException propagates.
        Object objClass = createInstance(type);
        if (objClass instanceof Action) {
            act = (Action) objClass;
        } else {
            // The object has already been constructed at this point, so a class that is not an
            // Action still runs its constructor before this exception.
            throw new Exception(type + " is not an instance of Action. Check configuration!");
        }
        return act;
    }

    private static Object createInstance(String type) throws Exception {
        try {
            Class<?> c = Class.forName(type);
            Constructor<?> con = c.getConstructor();
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and leaves through the throws clause, untouched by the
            // catches below.
            return con.newInstance();
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (NoSuchMethodException e) {
            throw e;
        }
    }
}
