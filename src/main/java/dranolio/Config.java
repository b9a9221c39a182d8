package dranolio;

public interface Config
{
    // The panel topgam_total.png: six frames, width, height, x, y each.
    public static final byte[] PANEL_WIDTH = null;
    public static final boolean[] PANEL_HEIGHT = null;
    /**
     * paint draws the first rectangle, 176 by 16 at 0, 0, as the panel. The other five are
     * 16-pixel squares in the row below it.
     */
    public static final short[] PANEL_MODE = {
        176, 16, 0, 0,
        16, 16, 0, 16,
        16, 16, 16, 16,
        16, 16, 32, 16,
        16, 16, 48, 16,
        16, 16, 64, 16
    };

    // The font typo0.png, typo1.png: null cuts each image into 91 glyphs, ' ' to 'z'.
    public static final byte[] FONT_WIDTH = null;
    public static final boolean[] FONT_HEIGHT = null;
    public static final short[] FONT_MODE = null;
}
