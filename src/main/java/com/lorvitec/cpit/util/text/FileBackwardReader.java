package com.lorvitec.cpit.util.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Reads the first or the last lines of a text file. The tail is read from the end of the file,
 * so its cost does not depend on the file size. Lines are returned in file order.
 */
public class FileBackwardReader {

    private static final int BLOCK_SIZE = 8192;

    /**
     * @return the last lines lines of f, fewer if the file is shorter
     */
    public static Vector<String> tail(File f, int lines) throws IOException {
        return tailWithStartPoint(f, 0, lines);
    }

    /**
     * Skips the last startFromLine lines of f and returns the lines lines before them.
     */
    public static Vector<String> tailWithStartPoint(File f, int startFromLine, int lines) throws IOException {
        List<String> last = lastLines(f, startFromLine + lines);
        return new Vector<String>(last.subList(0, Math.max(0, last.size() - startFromLine)));
    }

    /**
     * Skips the first startFromLine lines of f and returns the next lines lines.
     */
    public static Vector<String> head(File f, int lines, int startFromLine) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            return br.lines().skip(startFromLine).limit(lines).collect(Collectors.toCollection(Vector::new));
        }
    }

    /**
     * Reads blocks backwards from the end of f until count lines are found (a final line
     * terminator does not start a new line), then decodes them.
     */
    private static List<String> lastLines(File f, int count) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long end = raf.length();
            long start = end;
            int newlines = 0;
            byte[] buf = new byte[BLOCK_SIZE];
            while (start > 0 && newlines <= count) {
                int n = (int) Math.min(BLOCK_SIZE, start);
                start -= n;
                raf.seek(start);
                raf.readFully(buf, 0, n);
                for (int i = n - 1; i >= 0; i--) {
                    if (buf[i] == '\n' && start + i != end - 1 && ++newlines > count) {
                        start += i + 1;
                        break;
                    }
                }
            }
            byte[] data = new byte[(int) (end - start)];
            raf.seek(start);
            raf.readFully(data);
            List<String> all = new BufferedReader(new StringReader(new String(data))).lines().collect(Collectors.toList());
            return all.subList(Math.max(0, all.size() - count), all.size());
        }
    }
}
