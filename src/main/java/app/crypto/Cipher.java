package app.crypto;

/** The type that app.common.BaseComponent implements; it declares nothing. */
public interface Cipher {}
