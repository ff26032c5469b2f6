/*
 * Stand-in for the elevator controller on one floor: a BLE device that these machines lack.
 * Under Robolectric it advertises to the app's LE scan, offers the GATT service FFF0 with FFF1
 * (write) and FFF2 (notify, once the app has written FFF2's client configuration), and answers
 * each frame that the app writes, as the controller does: 01 (verify a pass), 02 (call a car)
 * and 03 (upload a pass's data, which it keeps).
 */
package controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dalrito.library.CRC16;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ElevatorController {
    private static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID WRITE = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID NOTIFY = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final long REPLY_DELAY = 50;

    private final BluetoothDevice device;
    private final int rssi;
    private final int floor;
    private final int car;
    private final List<String> authCodes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private boolean notifying;

    public ElevatorController(String name, String address, int rssi, int floor, int car, String... authCodes) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        this.floor = floor;
        this.car = car;
        this.authCodes = Arrays.asList(authCodes);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        handler.post(advertise);
    }

    /** The data that uploads have brought, in the order of their chunks. */
    public byte[] uploaded() {
        return upload.toByteArray();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // The scan record is an empty array here, whereas Android hands onLeScan the
                // advertisement bytes that a real device broadcast.
                callback.onLeScan(device, rssi, new byte[0]);
            }
            handler.postDelayed(this, 100);
        }
    };

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A radio link takes a moment to come up
                handler.postDelayed(() -> app.onConnectionStateChange(gatt, status, newState), REPLY_DELAY);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                String frame = hex(characteristic.getValue());
                handler.postDelayed(() -> answer(frame, gatt, notify, app), REPLY_DELAY);
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    private void answer(String frame, BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback app) {
        String[] bytes = frame.split(",");
        int end = bytes.length - 2;
        String body = String.join(",", Arrays.copyOf(bytes, end));
        if (!notifying || end < 4 || !CRC16.GetCrc16(body).equals(bytes[end] + "," + bytes[end + 1])) {
            return;
        }
        String function = bytes[0];
        String head = bytes[1] + "," + bytes[2];
        String[] data = Arrays.copyOfRange(bytes, 4, end);
        String reply;
        if (function.equals("01")) {
            String authCode = new String(parse(Arrays.copyOfRange(data, 1, data.length)), StandardCharsets.ISO_8859_1);
            reply = authCodes.contains(authCode)
                    ? "01," + head + ",02,01" + String.format(",%02X", floor)
                    : "81," + bytes[1] + ",0C";
        } else if (function.equals("02")) {
            reply = "02," + head + ",02," + data[1] + String.format(",%02X", car);
        } else if (function.equals("03")) {
            upload.write(parse(data), 0, data.length);
            reply = "03," + head + ",00";
        } else {
            reply = "81," + bytes[1] + ",01";
        }
        notify.setValue(parse((reply + "," + CRC16.GetCrc16(reply)).split(",")));
        app.onCharacteristicChanged(gatt, notify);
    }

    private static byte[] parse(String[] hex) {
        byte[] out = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            out[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(out.length() == 0 ? "" : ",").append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }
}
