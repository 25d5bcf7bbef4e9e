/*
 * Enumerates the kinds an ad can be, with UNKNOWN available when the kind cannot be determined.
 */
package ad.core;

public enum AdKind {
    UNKNOWN,
    NORMAL,
    PLAYABLE,
}
