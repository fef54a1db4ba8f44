// Stand-in for the transport scheduler's provider.
package i2;

public interface a_2 {
    Object get();
}
