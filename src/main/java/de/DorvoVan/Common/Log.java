/*
 * Writes Android log entries under one fixed tag, joining all arguments into a single message.
 */
package de.DorvoVan.Common;

public class Log {
    private static final String TAG = "Eisbaer";

    public static void d(Object ... args)
    {
        android.util.Log.d(TAG, toString(args));
    }

    public static void i(Object ... args)
    {
        android.util.Log.i(TAG, toString(args));
    }

    public static void w(Object ... args)
    {
        android.util.Log.w(TAG, toString(args));
    }

    public static void e(Object ... args)
    {
        android.util.Log.e(TAG, toString(args));
    }

    /**
     * Appends arguments with no separator, so ("id", 7) becomes "id7" and a null argument appears
     * as "null".
     */
    private static String toString(Object ... args) {
        StringBuilder sb = new StringBuilder();

        for (Object arg : args)
            sb.append(arg);

        return sb.toString();
    }
}
