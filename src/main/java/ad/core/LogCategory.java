/*
 * Enum with one constant, LOGGING, used to tag a log category.
 */
package ad.core;

public enum LogCategory {

    LOGGING;
}
