// Stand-in for the transport scheduler's work scheduler.
package d0;

public final class d_2 {}
