/*
 * Exposes one integer id through a static field set in a static initializer, so it is read at run
 * time rather than inlined as a constant.
 */
package ad.core;

/**
 * Android resource ids.
 */
public final class ResourceIds {
    public final static int resourceId;

    static {
        resourceId = 2131820768;
    }

}
