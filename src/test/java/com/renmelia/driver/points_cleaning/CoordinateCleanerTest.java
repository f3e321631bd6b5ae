/*
 * Checks that CoordinateCleaner holds points until its stable buffer is full, hands the whole
 * buffer over once, then returns each accepted point alone, and that it rejects points that are
 * inaccurate, too fast or older than the last one.
 */
package com.renmelia.driver.points_cleaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateCleanerTest {

    // About 11 m of latitude per 0.0001 degree.
    private static final double STEP = 0.0001;

    @Test
    public void stableBufferIsHandedOverOnceThenOnlyNewPoints() {
        CoordinateCleaner cleaner = new CoordinateCleaner(false);
        for (int i = 0; i < CoordinateCleaner.StableSize - 1; i++) {
            // The points are 0.0001 degrees and 2 seconds apart, about 5.5 m/s, so none of them is
            // rejected for speed.
            assertTrue(cleaner.addPoint(51.5 + i * STEP, 0, i * 2, 10).isEmpty());
        }
        List<CoordinateCleaner.Element> first = cleaner.addPoint(51.5 + 4 * STEP, 0, 8, 10);
        assertEquals(CoordinateCleaner.StableSize, first.size());
        assertEquals(CoordinateCleaner.Phase.MAINTENANCE, cleaner.getPhase());
        assertEquals(1, cleaner.addPoint(51.5 + 5 * STEP, 0, 10, 10).size());
    }

    @Test
    public void discardsInaccurateTooFastAndOlderPoints() {
        CoordinateCleaner cleaner = new CoordinateCleaner(false);
        for (int i = 0; i < CoordinateCleaner.StableSize; i++) {
            cleaner.addPoint(51.5 + i * STEP, 0, i * 2, 10);
        }
        assertTrue("accuracy 80 and above", cleaner.addPoint(51.5 + 5 * STEP, 0, 10, 80).isEmpty());
        // 51.51 lies about 0.0096 degrees, roughly 1.07 km, from the last point, with only 2 s
        // between them.
        assertTrue("1 km in 2 s", cleaner.addPoint(51.51, 0, 10, 10).isEmpty());
        assertTrue("older than the last stable point", cleaner.addPoint(51.5 + 5 * STEP, 0, 7, 10).isEmpty());
        // After the three rejections the good point at time 10 is still accepted.
        assertEquals(1, cleaner.addPoint(51.5 + 5 * STEP, 0, 10, 10).size());
    }
}
