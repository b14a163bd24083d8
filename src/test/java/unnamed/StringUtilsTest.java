/*
 * Checks that StringUtils.split keeps empty pieces: a leading separator gives an empty first
 * piece, and a trailing separator gives an empty last piece.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void splitCutsAtASeparatorInFirstPlaceAndDropsAllOfALongOne() {
        assertArrayEquals(new String[] {"", "a"}, StringUtils.split(",a", ","));
        assertArrayEquals(new String[] {"a", "b", ""}, StringUtils.split("a::b::", "::"));
    }
}
