// Stand-in for the transport scheduler's factory.
package Z;

public interface b_2 {
    Object get();
}
