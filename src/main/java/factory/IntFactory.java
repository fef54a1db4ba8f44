package factory;

/** Holds the int it was made with. */
public final class IntFactory {
    public final int value;

    public IntFactory(int value) {
        this.value = value;
    }
}
