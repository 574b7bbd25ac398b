/* Replacement for the nl.bravobit.ffmpeg Android library: it runs the machine's ffmpeg binary, see README. */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs "ffmpeg" from PATH with the given arguments, each run on a thread of its own. */
public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    /**
     * The context is ignored here, and every caller gets the same instance.
     */
    public static FFmpeg getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Support here means an ffmpeg on the machine's PATH that exits with 0 on -version, whereas
     * the library checks its own bundled binary for the device.
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    public FFtask execute(String[] args, ExecuteBinaryResponseHandler handler) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        Task task = new Task(new ProcessBuilder(command).redirectErrorStream(true), handler);
        new Thread(task, "ffmpeg").start();
        return task;
    }

    private static class Task implements FFtask, Runnable {
        private final ProcessBuilder builder;
        private final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean killed;

        Task(ProcessBuilder builder, ExecuteBinaryResponseHandler handler) {
            this.builder = builder;
            this.handler = handler;
        }

        public void run() {
            handler.onStart();
            StringBuilder output = new StringBuilder();
            int exitCode = -1;
            try {
                Process started;
                synchronized (this) {
                    if (killed) {
                        throw new IOException("killed before start");
                    }
                    started = process = builder.start();
                }
                // readLine splits at \r as well, so each ffmpeg progress line comes on its own.
                BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    handler.onProgress(line);
                }
                exitCode = started.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
            }
            if (exitCode == 0) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
            handler.onFinish();
        }

        public synchronized void killRunningProcess() {
            killed = true;
            if (process != null) {
                process.destroy();
            }
        }
    }
}
