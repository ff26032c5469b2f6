/*
 * Exercises the pass list screen and its edit screen under Robolectric: which stored passes the
 * list shows, deleting and sorting ticked rows, the long-press dialog, and the back-key dialog
 * that closes the app. Each test starts from the screen that Host.launch() returns. The asserts
 * compare rows read through names against an earlier read, so they hold whatever order the list
 * first uses.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.im.IM_BLE;
import com.dalrito.library.Variable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The pass list, editing passes, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class PassesTest {
    private Activity pass1;

    @Before
    public void start() throws Exception {
        pass1 = Host.launch();
    }

    /**
     * Adds three user passes due in 2099 for buildings North, East and South, taps edit and
     * returns the screen that opens.
     */
    private Activity editThree() throws Exception {
        for (String name : new String[] {"North", "East", "South"}) {
            Host.addPass(pass1, "C-" + name + ";2099/12/31 23:59:59;user;" + name + ";Lift;A;1_1F_+");
        }
        Host.tap(pass1.findViewById(R.id.editBut));
        return Host.next();
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.passListView);
    }

    /** The building names that the list shows, in its order. */
    private static List<String> names(Activity screen) {
        // The short idle comes before reading so the rows reflect the last tap; getChildCount
        // covers only the rows laid out as views, not every adapter item.
        Host.idle(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            names.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.listText)).getText().toString());
        }
        return names;
    }

    private static void tick(Activity pass2, int row) {
        Host.tap(list(pass2).getChildAt(row).findViewById(R.id.bluecheckBtn));
    }

    @Test
    public void theListShowsAdminPassesAndUserPassesNotExpired() throws Exception {
        // A user pass stored while it was valid, whose Deadline has passed since
        Variable.NowQrcode.AuthCode = "OLD";
        Variable.NowQrcode.Deadline = "2020/01/01 00:00:00";
        Variable.NowQrcode.Groupss = "user";
        Variable.NowQrcode.BuildingName = "Expired";
        // Stored through InsertData rather than a scan, since a scan refuses a user pass whose
        // deadline has passed.
        Variable.NowQrcode.InsertData();
        // This admin pass's 2020 deadline has also passed, yet it must be listed, so only user
        // passes are filtered by date.
        Host.addPass(pass1, "ADM;2020/01/01 00:00:00;admin;Managed;Lift;A;1_1F_+");
        Host.addPass(pass1, "NEW;2099/12/31 23:59:59;user;Valid;Lift;A;1_1F_+");
        List<String> names = names(pass1);
        assertEquals(2, names.size());
        assertTrue(names.contains("Managed") && names.contains("Valid"));
    }

    @Test
    public void tickedPassesAreDeleted() throws Exception {
        Activity pass2 = editThree();
        List<String> before = names(pass2);
        tick(pass2, 0);
        tick(pass2, 1);
        Host.tap(pass2.findViewById(R.id.deleteBtn));
        // Ticking the first two of three rows must leave only the third.
        assertEquals(before.subList(2, 3), names(pass2));
    }

    @Test
    public void sortBringsTickedPassesToTheTop() throws Exception {
        Activity pass2 = editThree();
        List<String> before = names(pass2);
        tick(pass2, 2);
        Host.tap(pass2.findViewById(R.id.sortBtn));
        // Sort moves the ticked third row to the top and keeps the rest in order, so a, b, c
        // becomes c, a, b; going back must show the same order on the next screen.
        assertEquals(List.of(before.get(2), before.get(0), before.get(1)), names(pass2));

        Host.tap(pass2.findViewById(R.id.backBut));
        assertEquals(names(pass2), names(Host.next()));
    }

    @Test
    public void aLongPressShowsThePassToKeepOrDelete() throws Exception {
        Activity pass2 = editThree();
        List<String> before = names(pass2);
        list(pass2).getChildAt(1).findViewById(R.id.bluecheckView).performLongClick();
        String shown = Host.shown(Host.dialog());
        assertTrue(shown, shown.contains("Pass\nGroup: user\n" + before.get(1) + "\nDevice: Lift"));
        // okText keeps the pass and cancelText deletes it, as the asserts after each tap show.
        Host.tap(Host.dialog().findViewById(R.id.okText));
        assertNull(Host.dialog());
        assertEquals(before, names(pass2));

        list(pass2).getChildAt(1).findViewById(R.id.bluecheckView).performLongClick();
        Host.tap(Host.dialog().findViewById(R.id.cancelText));
        assertEquals(List.of(before.get(0), before.get(2)), names(pass2));
    }

    @Test
    public void theBackKeyAsksBeforeTheAppCloses() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        pass1.dispatchKeyEvent(back);
        // A back press first opens a confirm dialog; cancel dismisses it and the activity keeps
        // running.
        assertNotNull(Host.dialog().findViewById(R.id.Dialog_CloseFL));
        Host.tap(Host.dialog().findViewById(R.id.cancelText));
        assertNull(Host.dialog());
        assertFalse(pass1.isFinishing());

        pass1.dispatchKeyEvent(back);
        Host.tap(Host.dialog().findViewById(R.id.okText));
        assertTrue(pass1.isFinishing());
        // Once OK has finished and destroyed the activity, the IM_BLE service must have been
        // stopped.
        Host.destroy(pass1);
        assertEquals(IM_BLE.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
