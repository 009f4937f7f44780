/*
 * Checks GeneralHelper, taken through getInstance: battery scaling for each model, settings
 * written by one setter and read back by a differently named getter, the reset that keeps the pin
 * pair, and the ticket date check.
 */
package com.brirafen.gd.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeneralHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void batteryPercentScalesEachModelsRawValue() {
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // The expected pairs fit a raw 0–255 value read as a percentage rounded down: 77 × 100 /
        // 255 ≈ 30.2 gives 30.
        assertEquals(0, helper.getPercentValue(0));
        assertEquals(30, helper.getPercentValue(77));
        assertEquals(100, helper.getPercentValue(255));
        // Nordic values are kept as they come up to 100, and larger ones are capped: 200 gives
        // 100.
        assertEquals(55, helper.getNordicPercentValue(55));
        assertEquals(100, helper.getNordicPercentValue(200));
    }

    @Test
    public void valuesWrittenUnderOneNameAreReadUnderTheOther() {
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // Once built with a context, getInstance returns the same object even when given null.
        assertSame(helper, GeneralHelper.getInstance(null));

        helper.setSelectConcertStadiumServerAddr("http://stadium.example/");
        assertEquals("http://stadium.example/", helper.getConcertConcertStadiumServerAddr());
        // The activation setting is stored as an int; 1 reads back as true and 0 as false.
        helper.setActivationCheckServerSetting(1);
        assertTrue(helper.getActivationCheck());
        helper.setActivationCheckServerSetting(0);
        assertFalse(helper.getActivationCheck());
        helper.setAppUseInAppUpdate(1);
        assertEquals(1, helper.getAppUseInAppUpdateUpdate());
    }

    @Test
    public void resetKeepsOnlyThePinPair() {
        GeneralHelper helper = GeneralHelper.getInstance(context);
        helper.setPin1(12);
        helper.setPin2(34);
        helper.setLastDevice("00:11:22:33:44:55");
        // The reset clears stored values such as the last device but keeps pin 1 and pin 2.
        helper.resetAppWithoutPincode();
        assertEquals(12, helper.getPin1());
        assertEquals(34, helper.getPin2());
        assertNull(helper.getLastDevice());
    }

    @Test
    public void ticketDateMustBeARealDayNotYetPast() {
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // The first eight digits are a yyyyMMdd date. Today passes, while a past day and the
        // impossible 30 February both fail.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        assertTrue(helper.checkPlaceInfoDate(today + "12345"));
        assertFalse(helper.checkPlaceInfoDate("2001010112345"));
        assertFalse(helper.checkPlaceInfoDate("2099023012345"));
    }
}
