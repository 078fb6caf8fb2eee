// Stand-in for AndroidX core's view property animator compat.
package j0;

public final class d0_2 {}
