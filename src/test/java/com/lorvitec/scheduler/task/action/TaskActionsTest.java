/*
 * Runs a TesterTask with pre or post actions on the running scheduler and checks their side
 * effects in a temporary directory created once per class. The actions covered are process
 * execution, shell commands, downloads from a file URL and a local HTTP server, deletion, an FS
 * upload, and an unknown action class. The run helper creates the task, requests RUN, waits for
 * ENDED and returns the exit code followed by the task's log messages in order. indexOf searches
 * that list, and its positions are compared with the task's own "Cycle 4" line to check order.
 */
package com.lorvitec.scheduler.task.action;

import static com.lorvitec.scheduler.SchedulerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Pre and post actions of a TesterTask run through the running scheduler (task props pre|post.N.*). */
public class TaskActionsTest {

    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("taskactions").toFile();
        startScheduler();
    }

    /**
     * Resolves a name inside the per-class temporary directory, so every test's files stay apart
     * from the working directory.
     */
    private static String f(String name) {
        return new File(dir, name).getPath();
    }

    /** Runs a TesterTask with the given props; returns its exit code, the log messages follow. */
    private static List<String> run(int taskid, String... props) throws Exception {
        createTask(taskid, "com.lorvitec.scheduler.task.TesterTask", props);
        request(taskid, "RUN");
        waitFor("the run to end", 30000, () -> "ENDED".equals(taskStatus(taskid)));
        List<String> out = new ArrayList<>();
        // Element 0 is the exit code, so a log message found by indexOf always has an index above
        // 0.
        out.add((String) value("SELECT exitcode FROM taskstatus WHERE taskid=?", taskid));
        rows("SELECT message FROM task_log WHERE taskid=? ORDER BY tasklogid", taskid)
                .forEach(r -> out.add((String) r.get("message")));
        return out;
    }

    /**
     * Returns the first index whose entry contains the text, skipping null entries (a null exit
     * code or message), and returns -1 when nothing matches.
     */
    private static int indexOf(List<String> log, String part) {
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i) != null && log.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void processExecutorRunsWithStaticAndPropertyParameters() throws Exception {
        // "bad" runs the command false, which exits with code 1; continueOnError lets "touch"
        // still run. Touch gets two static parameters followed by the value of my.file, so it
        // creates a, b and c in that order.
        List<String> log = run(6101, "my.file", f("c"), "pre.action.number", "1",
                "pre.1.action.type", "PROCESS_EXECUTOR", "pre.1.process.name.list", "bad;touch",
                "pre.1.continueOnError", "true", "pre.1.bad.command", "false",
                "pre.1.touch.command", "touch", "pre.1.touch.parameter.static.number", "2",
                "pre.1.touch.parameter.static.0", f("a"), "pre.1.touch.parameter.static.1", f("b"),
                "pre.1.touch.props.list", "my.file");
        assertTrue(new File(f("a")).exists() && new File(f("b")).exists() && new File(f("c")).exists());
        // The index must be above 0 because element 0 is the exit code.
        assertTrue(indexOf(log, "Process bad failed with exit code 1") > 0);
        // The logged touch command line comes before "Cycle 4", so the pre action ran before the
        // task's own work.
        assertTrue(indexOf(log, "Cycle 4") > indexOf(log, "touch " + f("a") + " " + f("b") + " " + f("c")));
        // The run still ends with exit code ERROR because of the failed "bad" process, even though
        // continueOnError let the next process run.
        assertEquals("ERROR", log.get(0));
    }

    @Test
    void shellRunsAfterTheTask() throws Exception {
        List<String> log = run(6102, "post.action.number", "1", "post.1.action.type", "SHELL",
                "post.1.shell.command", "echo done > " + f("shell.txt"));
        // The shell redirection writes echo's output plus its newline, hence "done\n".
        assertEquals("done\n", Files.readString(new File(f("shell.txt")).toPath()));
        // "Executing shell command" is logged after "Cycle 4", showing that a post action runs
        // after the task body.
        assertTrue(indexOf(log, "Executing shell command") > indexOf(log, "Cycle 4"));
        assertEquals("OK", log.get(0));
    }

    @Test
    void downloadFetchesFileAndHttpUrls() throws Exception {
        Files.writeString(new File(f("src.txt")).toPath(), "from file");
        // Port 0 makes the server bind a free port on the loopback address; the URL below reads
        // the chosen port back from getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/doc.txt", x -> {
            // The declared length 9 is the byte count of "from http".
            x.sendResponseHeaders(200, 9);
            x.getResponseBody().write("from http".getBytes());
            x.close();
        });
        http.start();
        try {
            List<String> log = run(6103, "pre.action.number", "1", "pre.1.action.type", "DOWNLOAD",
                    "pre.1.downloader.number.files", "2",
                    "pre.1.downloader.file.1.location", new File(f("src.txt")).toURI().toString(),
                    "pre.1.downloader.file.1.output.name", f("out1.txt"),
                    "pre.1.downloader.file.2.location", "http://127.0.0.1:" + http.getAddress().getPort() + "/doc.txt",
                    "pre.1.downloader.file.2.output.name", f("out2.txt"));
            assertEquals("OK", log.get(0));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave its port and
            // thread open.
            http.stop(0);
        }
        assertEquals("from file", Files.readString(new File(f("out1.txt")).toPath()));
        assertEquals("from http", Files.readString(new File(f("out2.txt")).toPath()));
    }

    @Test
    void deleteRemovesFilesAndFolder() throws Exception {
        // mkdirs creates del and del/sub, so the deleted folder holds a file and a non-empty
        // subfolder.
        new File(f("del/sub")).mkdirs();
        for (String n : Arrays.asList("d1.txt", "d2.txt", "del/x.txt", "del/sub/y.txt")) {
            Files.writeString(new File(f(n)).toPath(), n);
        }
        List<String> log = run(6104, "post.action.number", "1", "post.1.action.type", "DELETE",
                "post.1.delete.files", f("d1.txt") + ";" + f("d2.txt") + ";" + f("del"));
        // The folder del is listed on its own yet must disappear with its contents, along with the
        // two files.
        assertFalse(new File(f("d1.txt")).exists() || new File(f("d2.txt")).exists() || new File(f("del")).exists());
        assertEquals("OK", log.get(0));
    }

    @Test
    void uploadWithFsEngineCopiesTheFile() throws Exception {
        new File(f("remote")).mkdirs();
        Files.writeString(new File(f("result.csv")).toPath(), "a;b\n");
        // Only the file location and the remote folder are given. The file must arrive in that
        // folder under its own name.
        List<String> log = run(6105, "post.action.number", "1", "post.1.action.type", "UPLOAD",
                "post.1.uploader.number.files", "1", "post.1.uploader.file.1.location", f("result.csv"),
                "post.1.uploader.fs.remote.folder", f("remote"));
        assertEquals("a;b\n", Files.readString(new File(f("remote/result.csv")).toPath()));
        assertEquals("OK", log.get(0));
    }

    @Test
    void unknownActionClassIsLoggedAndTheTaskEnds() throws Exception {
        // The action type is taken as a class name, and this class cannot be loaded.
        List<String> log = run(6106, "pre.action.number", "1", "pre.1.action.type", "com.example.NoSuchAction");
        assertTrue(indexOf(log, "Error executing pre. task action") > 0);
        // The failed pre action is logged, and the task body still runs to "Cycle 4"; the run's
        // exit code becomes ERROR.
        assertTrue(indexOf(log, "Cycle 4") > 0);
        assertEquals("ERROR", log.get(0));
    }
}
