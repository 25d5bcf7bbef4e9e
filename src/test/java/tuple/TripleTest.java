/*
 * Checks that Triple.of stores its three values in the public fields first, second and third, and
 * that a field can be reassigned in place.
 */
package tuple;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TripleTest {
    @Test
    public void holdsAndReplacesThreeValues() {
        Triple<String, Integer, Boolean> t = Triple.of("a", 1, true);
        assertEquals("a", t.first);
        assertEquals(Integer.valueOf(1), t.second);
        assertEquals(true, t.third);
        t.second = 2;
        assertEquals(Integer.valueOf(2), t.second);
    }
}
