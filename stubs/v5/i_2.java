// Stand-in for Material's shape appearance model: one corner size for every corner.
package v5;

public final class i_2 {
    public final float corner;

    public i_2(float corner) { this.corner = corner; }
}
