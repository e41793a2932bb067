package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.util.text.SimpleReplacer;
import com.lorvitec.cpit.util.text.StringTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 *
 * Class is used for launching job execution process.
 * See more:
 * 1) com.lorvitec.scheduler.task.job.impl.ExternalJob
 * 2) com.lorvitec.scheduler.backend.task.job.impl.ExternalJob
 *
 */
public class SchedulerProcessHandler {

    /**
     *
     * Build command line which later will parse by SchedulerProcessHandler.main method(java)
     *
     * @param cmd - command line
     * e.g. ${BASE_DIR}/scheduler/test/script/testflow.sh ${BASE_DIR}/scheduler/test/script/request.xml ${BASE_DIR}/scheduler/test/script/result.xml
     * @return java command line launching SchedulerProcessHandler with the given command
     */


    public static String buildSchedulerProcessHandlerCommandLine(String cmd) {

        SimpleReplacer replacer = new SimpleReplacer();
        String libpath = "${BASE_DIR}/scheduler/lib/";
        libpath = replacer.replace(libpath);
        File lib = new File(libpath);
        // The lib directory must exist: listFiles returns null otherwise and the loop below
        // throws.
        File[] listed = lib.listFiles();
        // build class path
        String cppath = null;
        // Only files whose names contain "eal-scheduler" join the class path, separated by ':'. If
        // none match, cppath stays null and the command contains "null" there.
        for(File l : listed) {
            // do not use xalan/xerces from log4j
            if(l.getName().contains("eal-scheduler")) {
                if(StringTools.isEmpty(cppath)) {
                    cppath =  l.getAbsolutePath();
                }
                else {
                    cppath += ":"+l.getAbsolutePath();
                }
            }
        }
        // java home
        String javahome = System.getenv("JAVA_HOME"); //$NON-NLS-1$
        // check windows
        String os = System.getenv("OS"); //$NON-NLS-1$
        String suffix = ""; //$NON-NLS-1$
        // On Windows the OS variable holds a value such as "Windows_NT", which selects java.exe.
        if(!StringTools.isEmpty(os) && (os.contains("Win")||os.contains("Windows")||os.contains("NT"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            suffix = ".exe"; //$NON-NLS-1$
        }
        // Example: cmd "${BASE_DIR}/a.sh in.xml out.xml" gives "<JAVA_HOME>/bin/java -cp <jars>
        // com.lorvitec.scheduler.util.SchedulerProcessHandler <BASE_DIR>/a.sh in.xml out.xml". main
        // then joins its first three arguments back together.
        String command = javahome +"/bin/java"+suffix+" -cp "+  //$NON-NLS-1$ //$NON-NLS-2$
                cppath+" "+SchedulerProcessHandler.class.getName()+" "+ //$NON-NLS-1$ //$NON-NLS-2$
                replacer.replace(cmd);

        return command;
    }


    /**
     *
     * Runs the command built from the first three arguments (joined by ' ')
     * and prints its standard output, then exits with its exit code.
     *
     * @param args
     */

    public static void main(String[] args){
        try {
            // Exactly three arguments are used and extra ones are dropped. With fewer than three,
            // an ArrayIndexOutOfBoundsException escapes, because only IOException and InterruptedException are caught. Only
            // standard output is echoed; the error stream is drained and dropped, so that the job
            // never blocks on a full pipe.
            Process p = Runtime.getRuntime().exec(args[0] +' ' + args[1] +' '+ args[2]);
            new Thread(() -> {
                try { p.getErrorStream().transferTo(OutputStream.nullOutputStream()); } catch (IOException e) {}
            }).start();
            InputStreamReader isr = new InputStreamReader(p.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while((line= br.readLine()) != null){
                System.out.println(line);
            }
            System.exit(p.waitFor());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
