/*
 * Static database helpers: a shared empty String array and a check that a version is at least 2.
 */
package app.db;

public abstract class DbUtils {
    public static final String[] EMPTY_STRINGS = new String[0];

    public static boolean isVersionAtLeastTwo(int oldVersion) {
        return oldVersion >= 2;
    }
}
