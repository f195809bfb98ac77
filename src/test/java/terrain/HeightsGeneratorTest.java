/*
 * Checks that HeightsGenerator gives the same heights for the same last constructor argument,
 * different ones when it changes, and only small steps between nearby points.
 */
package terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeightsGeneratorTest {

    @Test
    public void theSameSeedGivesTheSameSmoothHeights() {
        HeightsGenerator one = new HeightsGenerator(1, 1, 96, 42);
        HeightsGenerator again = new HeightsGenerator(1, 1, 96, 42);
        HeightsGenerator other = new HeightsGenerator(1, 1, 96, 43);
        float differences = 0;
        // 61 samples from -15 to 15 in steps of 0.5, all at the second coordinate 3.
        for (float x = -15; x <= 15; x += 0.5f) {
            assertEquals(one.generateHeight(x, 3), again.generateHeight(x, 3), 0);
            differences += Math.abs(one.generateHeight(x, 3) - other.generateHeight(x, 3));
            // Neighbouring grid points a quarter unit apart differ by little.
            assertTrue(Math.abs(one.generateHeight(x, 3) - one.generateHeight(x + 0.25f, 3)) < 96 * 0.25f);
        }
        // A total of zero would mean changing the last argument had no effect on any sample.
        assertNotEquals(0, differences, 0);
    }
}
