/* Replacement for the nl.bravobit.ffmpeg Android library: it runs the machine's ffmpeg binary, see README. */
package nl.bravobit.ffmpeg;

/** A running ffmpeg command. */
public interface FFtask {
    void killRunningProcess();
}
