// Stand-in for AndroidX collection's ArraySet.
package o;

import java.util.LinkedHashSet;

public final class c_2<E> extends LinkedHashSet<E> {}
