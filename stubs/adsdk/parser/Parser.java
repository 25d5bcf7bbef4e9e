// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package parser;

public interface Parser<T> {
    T parse(String body);
}
