/*
 * Checks that Asn1Array holds and prints nested arrays, and that compareTo gives 0 for equal
 * contents and 1 for each mismatch shown: a different element, a shorter array, or an argument
 * that is not an array.
 */
package hmi.network.base.asn1;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Asn1ArrayTest {

    @Test
    void holdsPrintsAndComparesArrays() {
        Asn1Array array = new Asn1Array(new Object[]{1, "a", new Object[]{2}});
        assertEquals(3, array.getValue().length);
        assertEquals("[1, a, [2]]", array.toString());
        assertEquals(0, new Asn1Array(new Object[]{1, "a"}).compareTo(new Object[]{1, "a"}));
        assertEquals(1, new Asn1Array(new Object[]{1, "a"}).compareTo(new Object[]{1, "b"}));
        assertEquals(1, new Asn1Array(new Object[]{1}).compareTo(new Object[]{1, "a"}));
        assertEquals(1, array.compareTo("a"));
    }
}
