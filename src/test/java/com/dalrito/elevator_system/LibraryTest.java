/*
 * Calls three shared helpers directly under Robolectric, each with one input and its expected
 * result.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalrito.im.IM_Service;
import com.dalrito.library.MRAActivity;
import com.dalrito.library.Variable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

/** The shared helpers that no job calls yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void anEmptyTextTaggedForOneLineIsScaled() {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        text.setTag("AutoOneLineSize");
        layout.addView(text, new FrameLayout.LayoutParams(200, 50));
        MRAActivity.LayoutScanner(layout);
        // A text tagged AutoOneLineSize with nothing in it must come out of LayoutScanner still
        // empty.
        assertEquals(0, text.length());
    }

    @Test
    public void anAdvertisedListOf16BitServiceUuids() {
        // One advertising field: length 3, type 0x03 (complete list of 16-bit service UUIDs), then
        // 0xFFF0 with its low byte first. This expands on the Bluetooth base UUID.
        byte[] advertised = {0x03, 0x03, (byte) 0xF0, (byte) 0xFF};
        assertEquals(Collections.singletonList(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")),
                IM_Service.BleUtil.parseAdertisedData(advertised).getUuids());
    }

    @Test
    public void aTemperatureOfFourDigits() {
        // 600 × 9 / 5 + 32 = 1080 + 32 = 1112.
        assertEquals(1112.0, Variable.CelciusToFahrenheit(600), 0);
    }
}
