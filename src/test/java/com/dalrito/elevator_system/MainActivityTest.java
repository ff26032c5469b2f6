/*
 * Tests the floor screen of one stored pass end to end. Before each test the app is launched, PASS
 * is added by scanning its QR code and the pass is opened. The tests then use simulated
 * ElevatorController devices and real touch events. They check the car dialog reached through an
 * accepting controller, the stored refusal of another controller, the BLE layer's behaviour right
 * after connecting, empty floor lists for an unknown pass, the device list when no controller is
 * in range, and the current-floor wheels.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrito.Wheel.WheelView;
import com.dalrito.im.IM_BLE;
import com.dalrito.im.IM_Service;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;
import com.dalrito.sql.QrcodeDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import controller.ElevatorController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Floors B1, 1F, 2F, 3F and 5F are open to the pass; 4F is not
    private static final String PASS = "4321;2099/12/31 23:59:59;user;Tower;Lift-A;A_B_*_D;"
            + "1_B1_+|2_1F_+|3_2F_+|4_3F_+|5_4F_-|6_5F_+";

    /**
     * Set again before each test, so every test starts from a newly launched app with one stored
     * pass.
     */
    private MainActivity main;

    @Before
    public void openPass() throws Exception {
        main = (MainActivity) Host.openPass(PASS);
    }

    /** Taps the grid's slot as a finger would. */
    private void tapFloor(int slot) {
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) grid.getLayoutParams();
        // The grid is treated as 35 columns by 2 rows of its layout's fixed size; slot 3 lands at
        // x = 3.5 × (width / 35) in the first row, where width / 35 is integer division.
        float x = (slot % 35 + 0.5f) * (params.width / 35);
        float y = (slot / 35 + 0.5f) * (params.height / 2);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a single tap on that slot.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void carComesFromTheControllerOnThisFloor() {
        assertTrue(Host.screen(main).contains("Tower"));
        new ElevatorController("GFC-1F", "00:11:22:33:44:02", -60, 2, 2, "4321");
        // Slots follow the open floors in order (B1, 1F, 2F, 3F), so slot 3 asks for 3F.
        tapFloor(3);
        Host.idle(3000);
        Dialog car = Host.dialog();
        assertNotNull(car.findViewById(R.id.Dialog_Car_OkFL));
        String text = Host.shown(car);
        assertTrue(text, text.contains("Target floor: 3F F") && text.contains("Car: B") && text.contains("Current floor: 1F F"));
    }

    @Test
    public void aControllerThatRefusesThePassIsPassedOver() {
        // The app tries the stronger signal first
        new ElevatorController("GFC-refuses", "00:11:22:33:44:01", -40, 3, 1, "9999");
        new ElevatorController("GFC-1F", "00:11:22:33:44:02", -80, 2, 4, "4321");
        // Slot 4 gives 5F because 4F is closed and left out of the grid.
        tapFloor(4);
        // The longer wait leaves time for the refused attempt before the second controller
        // answers.
        Host.idle(5000);
        String text = Host.shown(Host.dialog());
        assertTrue(text, text.contains("Target floor: 5F F") && text.contains("Car: D") && text.contains("Current floor: 1F F"));
        // The refusal is kept, so that controller comes last next time
        Variable.NowBLE.Select("4321", "00:11:22:33:44:01");
        assertEquals(2, Variable.NowBLE.IsAllow);
    }

    /** Connects to the controller as a call does, and returns before the link is up. */
    private static BluetoothGatt connect() {
        new ElevatorController("GFC-1F", "00:11:22:33:44:02", -60, 2, 2, "4321");
        Variable.im_Service.StartScan();
        // The 200 ms scan lets the only controller join the discovered list, so index 0 is that
        // controller.
        Host.idle(200);
        IM_Service.deviceNum = 0;
        Variable.im_Service.DoConnection();
        // The Gatt object is read from IM_BLE's static field so that the tests can drive its
        // callbacks.
        return ReflectionHelpers.getStaticField(IM_BLE.class, "mBluetoothGatt");
    }

    @Test
    public void aFrameSentBeforeTheServicesAreFoundIsNotWritten() {
        connect();
        // The frame goes out right after DoConnection, before any service discovery callback has
        // run.
        Variable.im_Service.SendMessage("01,00,00,01,01,AA,BB");
        Host.idle(100);
        assertTrue(ModuleClass.notifyState);
    }

    @Test
    public void aFailedServiceDiscoveryStopsTheService() {
        BluetoothGatt gatt = connect();
        // The failure is delivered straight through the shadow's GATT callback, with no real
        // discovery.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(IM_BLE.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aPassNoLongerStoredHasNoFloors() {
        // -1 matches no stored pass, and both floor queries must return empty lists.
        assertTrue(QrcodeDB.GetFloor(-1).isEmpty() && QrcodeDB.GetAllFloor(-1).isEmpty());
    }

    @Test
    public void withNoControllerInRangeTheDeviceListOpens() {
        // No ElevatorController is created here, so the scan hears nothing.
        tapFloor(3);
        Host.idle(1000);
        assertNotNull(Host.dialog().findViewById(R.id.Dialog_BLEFL));
    }

    private static String middle(ViewGroup wheel) {
        // With five items shown, child 2 is the current item in the middle.
        return ((TextView) wheel.getChildAt(wheel.getChildCount() / 2)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // 720 px wide, narrower than the design's 800
    public void currentFloorWheelsTurnWithADrag() {
        main.Show_CurrentDialog();
        Host.idle(10);
        ViewGroup wheels = (ViewGroup) ((ViewGroup) Host.dialog().findViewById(R.id.wheelFL)).getChildAt(0);
        ViewGroup wheel = (ViewGroup) wheels.getChildAt(0);
        // Two wheels, both laid out with a width and both starting at 0.
        assertTrue(wheel instanceof WheelView && wheels.getChildCount() == 2 && wheel.getWidth() > 0);
        assertEquals("0", middle(wheel));
        assertEquals("0", middle((ViewGroup) wheels.getChildAt(1)));

        // Each of the five children has layout weight 1, so child 0's height is one item step.
        float itemHeight = wheel.getChildAt(0).getHeight();
        assertTrue(itemHeight > 0);
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 3 * itemHeight, 0));
        // Moving from 3h to 2h − 1 drags h + 1 pixels upward: (int) ((h + 1) / h) = 1 step, so the
        // first wheel moves to 1 and the spare pixel becomes only an offset.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 2 * itemHeight - 1, 0));
        // The up event resets the offset without moving the item; the second wheel was never
        // touched and stays at 0.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 2 * itemHeight - 1, 0));
        assertEquals("1", middle(wheel));
        assertEquals("0", middle((ViewGroup) wheels.getChildAt(1)));
    }
}
