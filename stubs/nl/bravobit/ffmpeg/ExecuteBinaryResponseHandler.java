/* Replacement for the nl.bravobit.ffmpeg Android library: it runs the machine's ffmpeg binary, see README. */
package nl.bravobit.ffmpeg;

/** Hears one ffmpeg run: start, each output line, success or failure by exit code, then finish. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
