// Stand-in for Material's shapeable interface.
package v5;

public interface m {
    void setShapeAppearanceModel(i_2 model);
}
