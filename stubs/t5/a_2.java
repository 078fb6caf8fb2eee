// Stand-in for Material's ripple mask drawable, used on APIs without RippleDrawable.
package t5;

import v5.f_2;
import v5.i_2;

public class a_2 extends f_2 {
    public a_2(i_2 model) { super(model); }
}
