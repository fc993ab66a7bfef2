// Stand-in for the Paper server API: a colour with alpha.
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    /**
     * Unlike Bukkit, no check rejects components outside 0 to 255.
     */
    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }

    public int getAlpha() {
        return argb >>> 24;
    }

    public int getRed() {
        return argb >> 16 & 0xFF;
    }

    public int getGreen() {
        return argb >> 8 & 0xFF;
    }

    public int getBlue() {
        return argb & 0xFF;
    }

    @Override
    public String toString() {
        return String.format("#%08X", argb);
    }
}
