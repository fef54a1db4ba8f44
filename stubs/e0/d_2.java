// Stand-in for the transport scheduler's event store.
package e0;

public final class d_2 {}
