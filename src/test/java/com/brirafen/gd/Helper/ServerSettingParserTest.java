/*
 * Checks ServerSettingParser three ways: the setting that init reads from the application, a
 * setting given as a JSON string through setServerSetting, and the reordering of control values.
 * The object from getInstance keeps the setting it was last given, so each test reads the setting
 * straight after setting it.
 */
package com.brirafen.gd.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingParserTest {

    @Test
    public void theBundledSettingAnswersEachModelOfTheGroup() {
        ServerSettingParser.init(RuntimeEnvironment.getApplication());
        ServerSettingParser parser = ServerSettingParser.getInstance();
        assertEquals("0#14#14#10#4#0", parser.getProductSetting("GD", "1020").get("control_format"));
        assertEquals("#FFD400", parser.getUIFormat("GD").get("progress_tint_color"));
        assertEquals(Collections.singletonList("GD LightStick"), parser.getSearchNames("GD"));
    }

    @Test
    public void anUnknownGroupOrModelHasNoSetting() {
        ServerSettingParser parser = ServerSettingParser.getInstance();
        // This JSON names only group GD with product 1010, so another model, another group, the UI
        // format and the search names all come back null.
        parser.setServerSetting("{\"GD\":{\"products\":{\"1010\":{\"control_format\":\"0#1#1#1#1#1\"}}}}");
        assertNull(parser.getProductSetting("GD", "Nordic"));
        assertNull(parser.getProductSetting("twice", "1010"));
        assertNull(parser.getUIFormat("twice"));
        assertNull(parser.getSearchNames("GD"));
    }

    @Test
    public void controlDataIsReversedOnlyForInvertedSticks() {
        String[] data = {"1", "2", "3"};
        ServerSettingParser parser = ServerSettingParser.getInstance();
        assertArrayEquals(data, parser.orderingControlData(data, (byte) 1, false));
        // With the last flag true the three values come back reversed, and the same input array is
        // passed to both calls.
        assertArrayEquals(new String[]{"3", "2", "1"}, parser.orderingControlData(data, (byte) 1, true));
    }
}
