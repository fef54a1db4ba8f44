// Stand-in for the transport scheduler's synchronization guard.
package f0;

public final class c_2 {}
