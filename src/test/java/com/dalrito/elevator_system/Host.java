package com.dalrito.elevator_system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.im.IM_BLE;
import com.dalrito.im.IM_Service;
import com.dalrito.library.MRAActivity;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part under Robolectric: BLE on, the launcher activity, the service that the app
 * starts, the activities it opens, and time passing.
 */
public final class Host {

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private Host() {
    }

    /** Starts the app as a fresh launch would and returns the screen that the splash gives way to. */
    public static Activity launch() throws Exception {
        controllers.clear();
        Variable.FirstOpenApp = 0;
        MRAActivity.FirstOpen = 0;
        Variable.BackKey = false;
        IM_Service.connectStatus = 0;
        IM_Service.isOpenBluetooth = false;
        ModuleClass.notifyState = false;
        ReflectionHelpers.setStaticField(IM_BLE.class, "Characteristic_TX", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                .create().startCommand(0, 1);
        idle(1000);
        return next();
    }

    /** Opens the activity that the app started last. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(intent);
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Android destroys an activity that has finished. */
    public static void destroy(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
    }

    /** The user leaves the app with the home key and comes back to this screen. */
    public static void leaveAndReturn(Activity activity) {
        controllers.get(activity).userLeaving().pause().stop().restart().start().resume();
    }

    /** Scans a QR code as the scan job does: the pass list opens the camera screen. */
    public static void scan(Activity pass1, String code) throws Exception {
        tap(pass1.findViewById(R.id.qrcodeImg));
        showCode(pass1, next(), code);
    }

    /**
     * The camera sees a frame with no code and then one with the code, and the result goes back
     * to the list.
     */
    public static void showCode(Activity pass1, Activity qr, String code) throws Exception {
        SurfaceView preview = (SurfaceView) qr.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(qr, "camera"));
        camera.invokePreviewCallback(frame(null));
        camera.invokePreviewCallback(frame(code));
        if (!camera.isReleased()) {
            throw new AssertionError("the camera is still open");
        }
        shadowOf(pass1).receiveResult(qr.getIntent(), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    /** A 640x480 NV21 preview frame, white with the QR code of the text in its middle. */
    private static byte[] frame(String code) throws Exception {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        if (code != null) {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    nv21[(y + 40) * 640 + x + 120] = matrix.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    /** Stores a pass as a user does: scans its code and takes OK in the pass dialog. */
    public static void addPass(Activity pass1, String record) throws Exception {
        scan(pass1, qrCode(record));
        tap(dialog().findViewById(R.id.okText));
    }

    /** Stores a pass and opens it from the pass list, as a user taps it there. */
    public static Activity openPass(String record) throws Exception {
        Activity pass1 = launch();
        addPass(pass1, record);
        tap(((ListView) pass1.findViewById(R.id.passListView)).getChildAt(0).findViewById(R.id.Item_PassList1));
        return next();
    }

    /** A pass's QR code text: the record's UTF-8 bytes as hex digits. */
    public static String qrCode(String record) {
        StringBuilder hex = new StringBuilder();
        for (byte b : record.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a view as a user would. */
    public static void tap(View view) {
        view.performClick();
        idle(10);
    }

    /** The texts that a dialog shows. */
    public static String shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView(), new StringBuilder());
    }

    /** The activity's class and the texts that it shows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public static String texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out.toString();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out.toString();
    }
}
