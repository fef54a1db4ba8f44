package format;

public final class Strings {
    /** The three joined, as a string template would: a null prints as "null". */
    public static String surround(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }
}
