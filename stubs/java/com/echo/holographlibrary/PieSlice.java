// Stand-in for HoloGraphLibrary's PieSlice (library HoloGraph, which is not served here).
package com.echo.holographlibrary;

/**
 * Lacks the library's title and selected colour.
 */
public class PieSlice {
    private int color;
    private float value;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
