/*
 * Checks the QR scan path on the pass list screen under Robolectric. A valid pass is shown in a
 * dialog and stored only after OK. A code that is not a pass, or a user pass past its deadline, is
 * refused with a message. A scan screen closed after the app left and came back must not stop the
 * service. passes counts every adapter item, not just the visible rows.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dalrito.library.Variable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Activity pass1;

    @Before
    public void start() throws Exception {
        pass1 = Host.launch();
    }

    private int passes() {
        return ((ListView) pass1.findViewById(R.id.passListView)).getAdapter().getCount();
    }

    @Test
    public void aScannedPassIsShownAndStored() throws Exception {
        Host.scan(pass1, Host.qrCode("A1B2;2099/01/02 03:04:05;user;台北大樓;電梯一號;A_*_C;"
                + "1_B1_+|2_1F_+|3_2F_-|4_3F_+"));
        String text = Host.shown(Host.dialog());
        // The pass names four floor entries, yet the dialog must report 3 reachable floors, and
        // the field A_*_C must read A，C, joined by a full-width comma.
        assertTrue(text, text.contains("Group: user") && text.contains("台北大樓")
                && text.contains("Device: 電梯一號") && text.contains("A，C")
                && text.contains("Can reach 3 floors") && text.contains("2099/01/02 03:04:05"));
        // Until OK is tapped, nothing is stored.
        assertEquals(0, passes());

        Host.tap(Host.dialog().findViewById(R.id.okText));
        Host.idle(100);
        assertEquals(1, passes());
        assertTrue(Host.screen(pass1).contains("台北大樓\n電梯一號"));
    }

    @Test
    public void aScreenClosedAfterLeavingTheAppAndComingBackKeepsTheServiceRunning() throws Exception {
        Host.tap(pass1.findViewById(R.id.qrcodeImg));
        Activity qr = Host.next();
        Host.leaveAndReturn(qr);
        Host.showCode(pass1, qr, Host.qrCode("A1B2;2099/01/02 03:04:05;user;Tower;Lift;A;1_1F_+"));
        assertTrue(qr.isFinishing());
        Host.destroy(qr);
        // No service stop may follow, and FirstOpenApp must read 1 after the return.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals(1, Variable.FirstOpenApp);
    }

    @Test
    public void aCodeThatIsNotAPassAsksToScanAgain() throws Exception {
        Host.scan(pass1, "https://example.com/not-a-pass");
        assertTrue(Host.shown(Host.dialog()).contains("Please scan again."));
    }

    @Test
    public void anExpiredUserPassIsRefused() throws Exception {
        Host.scan(pass1, Host.qrCode("A1B2;2020/01/02 03:04:05;user;Tower;Lift;A;1_1F_+"));
        assertTrue(Host.shown(Host.dialog()).contains("This pass has expired."));
        assertEquals(0, passes());
    }
}
