/*
 * Robolectric tests of the ad core. Logger is checked as a singleton whose writer logs to the SDK
 * tag an ERROR message but drops a DEBUG one when the tag is loggable from WARN. AdRegistry.findAd
 * is checked to return null for a handle that has no handler.
 */
package ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdCoreTest {
    @Test
    public void loggerWritesOnlyAtLoggableLevels() {
        assertSame(Logger.getInstance(), Logger.getInstance());
        // Makes WARN the lowest loggable level for this tag, so ERROR falls above it and DEBUG
        // below.
        ShadowLog.setLoggable("nend_SDK", Log.WARN);
        Logger.getInstance().writer.write("shown", Logger.LogLevel.ERROR);
        Logger.getInstance().writer.write("hidden", Logger.LogLevel.DEBUG);
        assertEquals(1, ShadowLog.getLogsForTag("nend_SDK").size());
        assertEquals("shown", ShadowLog.getLogsForTag("nend_SDK").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("nend_SDK").get(0).type);
    }

    @Test
    public void findAdIsNullForAHandleWithoutHandler() {
        assertNull(AdRegistry.findAd(7));
    }
}
