package com.belvanex.threedviewer.geometry;

/**
 * A point or extent in model space (mm, z up). Used for bounding-box corners, sizes, positions,
 * rotation angles and eye/light positions.
 */
public class ModelBounds {
    public double x;
    public double y;
    public double z;

    public ModelBounds() {
    }

    public ModelBounds(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ModelBounds copy() {
        return new ModelBounds(x, y, z);
    }

    /**
     * Adds other to this one in place.
     */
    public void add(ModelBounds other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    /**
     * Size of the box spanned by min and max: max - min on every axis.
     */
    public static ModelBounds extent(ModelBounds max, ModelBounds min) {
        return difference(max, min);
    }

    /**
     * a - b on every axis, as a new object.
     */
    public static ModelBounds difference(ModelBounds a, ModelBounds b) {
        return new ModelBounds(a.x - b.x, a.y - b.y, a.z - b.z);
    }
}
