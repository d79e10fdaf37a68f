/*
 * Runs bash stubs/start.sh with a mode as a child process. Command lines go to its input, and a
 * daemon thread echoes each output line, error output included, and keeps it for matching. The
 * constructor returns only once a line starting with READY appears, waiting up to five minutes
 * without ticking the looper.
 */
package com.velnedor.hiLearningMobile;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * A server stand-in of stubs/ (bash stubs/start.sh MODE), run for a test: the teacher's commands
 * go to its input, its output lines are kept.
 */
public class StandIn {
    private final Process process;
    private final Writer teacher;
    /**
     * Written by the reader thread while tests read it, so it is copy-on-write. Lines are never
     * removed, so await and count see every line printed so far.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    public StandIn(String mode) throws Exception {
        process = new ProcessBuilder("bash", new File("stubs/start.sh").getAbsolutePath(), mode)
                .redirectErrorStream(true).start();
        teacher = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        System.out.println("[" + mode + "] " + line);
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // the stand-in stopped
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        await("READY.*", 300000, false);
    }

    public void command(String line) throws Exception {
        teacher.write(line + "\n");
        teacher.flush();
    }

    /**
     * The first output line that matches, waiting for it while the main looper runs.
     */
    public String await(String regex) throws Exception {
        return await(regex, 20000, true);
    }

    private String await(String regex, long millis, boolean runLooper) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + millis;
        // Each pass scans every kept line, so a line printed before the call also matches. A
        // process that has exited fails the test at once.
        while (System.currentTimeMillis() < end) {
            for (String line : lines) {
                if (pattern.matcher(line).matches()) {
                    return line;
                }
            }
            if (!process.isAlive()) {
                fail("the stand-in stopped: " + lines);
            }
            // Ticking the main looper lets the app deliver its callbacks while the test waits on
            // the server.
            if (runLooper) {
                TestSupport.tick();
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below it is never reached.
        fail("no line " + regex + " in " + lines);
        return null;
    }

    public boolean printed(String regex) {
        return count(regex) > 0;
    }

    public int count(String regex) {
        int count = 0;
        for (String line : lines) {
            if (line.matches(regex)) {
                count++;
            }
        }
        return count;
    }

    public void stop() throws Exception {
        // Sends quit, closes the input so the process sees its end, then waits for it to exit.
        command("quit");
        teacher.close();
        process.waitFor();
    }
}
