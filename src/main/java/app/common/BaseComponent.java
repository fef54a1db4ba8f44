/*
 * Abstract base implementing Cipher that holds one shared static IntFactory built with the
 * argument 1.
 */
package app.common;

import factory.IntFactory;

import app.crypto.Cipher;

public abstract class BaseComponent implements Cipher {
    public static final IntFactory defaultInstance = new IntFactory(1);
}
