package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.dalrito.library.Variable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would (`mvn -q test -Dtest=Launch`) and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity screen = Host.launch();
        System.out.println(Host.screen(screen));

        assertTrue(screen instanceof Pass1Activity);
        assertTrue(Host.screen(screen).contains("V " + Variable.AppVersion));
        assertTrue(Variable.im_ServiceIntent != null && com.dalrito.im.IM_Service.isOpenBluetooth);
        assertEquals(1, DatabaseUtils.queryNumEntries(Variable.NowSystem.getReadableDatabase(), "SYSTEM"));
    }
}
