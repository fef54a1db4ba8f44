// Stand-in for the secure-storage plugin's storage cipher.
package H1;

public interface e_2 {}
