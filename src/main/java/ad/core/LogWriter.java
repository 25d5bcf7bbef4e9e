/*
 * Output sink that receives a message with its LogLevel; Logger writes through one of these.
 */
package ad.core;

public interface LogWriter {
    void write(String message, Logger.LogLevel loglevel);
}
