/*
 * Drives the admin-pass screen under Robolectric against simulated elevator controllers. It checks
 * that tapping upload sends the pass text byte for byte to one controller and reports the outcome
 * in a dialog. Each test starts from the screen that Host.openPass returns for ADMIN_PASS; one
 * test puts two controllers in range and the other puts none.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import controller.ElevatorController;

@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    private static final String ADMIN_PASS = "ADM1;2020/01/01 00:00:00;admin;台北大樓;電梯一號;A_B_*;"
            + "1_B1_+|2_1F_+|3_2F_-";

    private Activity manage;

    @Before
    public void openAdminPass() throws Exception {
        manage = Host.openPass(ADMIN_PASS);
    }

    @Test
    public void theAdminPassIsUploadedWhole() {
        String screen = Host.screen(manage);
        assertTrue(screen, manage instanceof ManageActivity && screen.contains("台北大樓\nBack\n電梯一號"));
        // Two controllers on floors 1 and 2 with signal strengths of -80 and -50: the asserts
        // require the whole pass at the -50 one and nothing at the -80 one.
        ElevatorController weaker = new ElevatorController("GFC-B1", "00:11:22:33:44:01", -80, 1, 1);
        ElevatorController controller = new ElevatorController("GFC-1F", "00:11:22:33:44:02", -50, 2, 1);
        Host.tap(manage.findViewById(R.id.uploadView));
        // Ten simulated seconds give the scan, the connection and every write time to finish,
        // since each controller reply comes 50 ms after a write.
        Host.idle(10000);
        assertEquals(ADMIN_PASS, new String(controller.uploaded(), StandardCharsets.UTF_8));
        assertEquals(0, weaker.uploaded().length);
        Dialog result = Host.dialog();
        assertNotNull(result.findViewById(R.id.Dialog_loading_okFL));
        assertTrue(Host.shown(result).contains("Pass uploaded."));
    }

    @Test
    public void withNoControllerInRangeThePassIsNotUploaded() {
        Host.tap(manage.findViewById(R.id.uploadView));
        Host.idle(1000);
        Dialog result = Host.dialog();
        assertNotNull(result.findViewById(R.id.Dialog_loading_noFL));
        assertTrue(Host.shown(result).contains("Pass not uploaded."));
    }
}
