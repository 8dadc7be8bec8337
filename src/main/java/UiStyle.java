/*
 * Holds shared fonts and text metrics. lineHeight is the small font's height minus one, and
 * centerOffset is the baseline minus half of lineHeight. These values are computed once, when the
 * class is loaded.
 */
import javax.microedition.lcdui.Font;

public final class UiStyle {
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font mediumFont = Font.getFont(0, 1, 0);
    public static final Font largeFont = Font.getFont(64, 1, 16);
    public static final int lineHeight = smallFont.getHeight() - 1;
    public static final int wideCharWidth = smallFont.stringWidth("\u5bbd");
    private static final int baseline = smallFont.getBaselinePosition();
    public static final int centerOffset = baseline - (lineHeight >> 1);
    /**
     * Holds five menu entries, in display order.
     */
    public static final String[] menuLabels = {"\u521d\u5165\u6c5f\u6e56", "\u518d\u5f81\u6c99\u573a", "\u5173\u4e8e", "\u5e2e\u52a9", "\u5378\u7532\u5f52\u7530"};
}
