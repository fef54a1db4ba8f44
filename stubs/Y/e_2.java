// Stand-in for the transport scheduler's backend registry.
package Y;

public final class e_2 {}
