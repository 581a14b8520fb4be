package com.ixvitec.bookdesigner.book;

/**
 * Size of a book page in points (the project's DescriptionSize).
 */
public class Dimension {

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Page area in square points.
     */
    public double computeSurface() {
        return (double) width * height;
    }
}
