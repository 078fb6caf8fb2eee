// Stand-in for AppCompat's ActionMode and its callback.
package i;

public abstract class a_2 {
    public interface a_3 {}
}
