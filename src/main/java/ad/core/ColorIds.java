/*
 * Exposes three integer ids through static fields set in a static initializer.
 */
package ad.core;

/**
 * Android resource ids.
 */
public final class ColorIds {
    public final static int firstId;
    public final static int secondId;
    public final static int thirdId;

    static {
        firstId = 2131100445;
        secondId = 2131100448;
        thirdId = 2131100449;
    }

}
