/*
 * Runs logcat as a child process to dump the current log with timestamps, keeps the lines tagged
 * with this app's process id in a bounded list, and returns that list as a string. Standard error
 * is drained on a separate thread while standard output is read on the calling thread, so the call
 * blocks until logcat finishes its dump.
 */
package com.fennelin.lima.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LogcatReader {

    public static String readLogcat() {
        int pid = android.os.Process.myPid();
        String w_pid = null;
        if (pid > 0) {
            // In the time format each line carries the pid as "(1234):", so pid 1234 gives the
            // filter text "1234):"; if the pid is not positive the filter stays null and every
            // line is kept.
            w_pid = Integer.toString(pid) + "):";
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("logcat");

        // Dump the log with timestamps
        String[] base_options = new String[]{"-d", "-v", "time"};

        // Copy the base options to a list to work from it.
        List<String> barr  = new ArrayList<String>(Arrays.asList(base_options));

        int lines;
        int index = barr.indexOf("-t");
        if (index > -1 && index < barr.size()) {
            lines = Integer.parseInt(barr.get(index + 1));

            // Before SDK 8, replace -t with -d
            if (!VersionUtils.isSdkAtLeast(8)) {
                barr.remove(index + 1);
                barr.remove(index);
                barr.add("-d");
            }
        } else {
            lines = -1;
        }

        cmds.addAll(barr);

        // The capacity is the requested line count when positive, otherwise 100.
        LinkedList<String> logBuffer = new BoundedLinkedList<String>(lines > 0 ? lines : 100);

        try {
            String[] program = cmds.toArray(new String[cmds.size()]);
            final Process process = Runtime.getRuntime().exec(program);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);

            // Draining stderr keeps the child from stalling on a full error pipe while stdout is
            // being read.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream stderr = process.getErrorStream();
                        byte[] buffer = new byte[8192];
                        while (stderr.read(buffer) >= 0) {
                            // Read until EOF
                        }
                    } catch (IOException e) {
                    }
                }
            }).start();

            String line = null;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // Keep only lines of this process
                    if (w_pid == null || line.contains(w_pid)) {
                        logBuffer.add(line + "\n");
                    }
                }
            } finally {
                // Runs even when reading fails, so the child is killed and the reader closed.
                process.destroy();
                bufferedReader.close();
            }
        } catch (IOException e) {
        }
        // An IOException from exec or from reading is swallowed, and whatever lines were kept,
        // possibly none, are returned.
        return logBuffer.toString();
    }
}
