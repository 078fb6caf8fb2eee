// Stand-in for AppCompat's AppCompatCallback: action mode events.
package app.dialog;

public interface i_2 {
    void g(i.a_2 mode);

    void e(i.a_2 mode);

    i.a_2 h(i.a_2.a_3 callback);
}
