package com.renmelia.driver.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Runs without Robolectric, so in the test JVM's own class loader, where no other test loads these
 * classes: the enum is loaded before ExperimentsUtils, as when a job offer reads the banner flags
 * before any experiments have come in.
 */
public class FeatureFlagKeysTest {

    @Test
    public void theEnumLoadedFirstStillRegistersEveryFlag() {
        ExperimentsUtils.Feature delay = ExperimentsUtils.Feature.EXPERIMENT_DELAY_AUTO_DECLINES;

        assertSame(delay, ExperimentsUtils.FEATURE_FLAG_KEYS.get(delay.getKey()));
        assertEquals(ExperimentsUtils.Feature.values().length, ExperimentsUtils.FEATURE_FLAG_KEYS.size());
    }
}
