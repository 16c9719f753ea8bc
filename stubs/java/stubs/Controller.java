/*
 * Simulated vehicle-side receivers and controller that tests drive: addReceiver and the other
 * setup calls record receivers, and attach() then registers every recorded receiver with the
 * Robolectric Bluetooth adapter and scanner and starts re-advertising them every 200 ms on the
 * main looper. A receiver added after attach() is registered at once. Each GATT connection the app
 * opens to a receiver is intercepted in onNewGatt and wrapped, so RX writes reach receive().
 * receive() updates the shared field map and positions under the object lock, and posts the
 * encoded TX answer to the main looper. Tests read and change state through set/get with
 * "Module.Field" keys, commands(), drop() and setTrace().
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.alnenix.hpchydraulics.activity.UartService;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the vehicle side, which can't be had here: the BLE receiver(s) ("HPC...") and the
 * hydraulic levelling controller behind them. Through Robolectric's BLE shadows each receiver
 * advertises the UART service to the app's scans and accepts its GATT connection; every 20-byte
 * frame the app writes to RX is answered by a TX notification carrying the module frame that byte
 * 0 asks for, encoded from this controller's own state. Each command frame (0x22 / 0x23) is one
 * tick: it moves cylinders and slides one step or advances an auto-level run.
 */
public class Controller {
    // Addresses 0x21..0x2B, in order.
    private static final String[] MODULES = {"ConnectData", "SystemStatus_1", "SystemStatus_2", "ErrorStatus",
            "SoftwareEmbedded", "SoftwareDisplay", "SystemConfig_1", "SystemConfig_2", "SystemConfig_3",
            "SystemConfig_4", "SystemConfig_5"};
    private static final String[] CYLINDERS = {"SystemStatus_1.Cylinder_LeftFront", "SystemStatus_1.Cylinder_RightFront",
            "SystemStatus_1.Cylinder_LeftBack", "SystemStatus_1.Cylinder_RightBack"};
    // Cylinder indexes moved by the dual commands 6..13 (left, right, front, rear) and by the
    // single commands 23..30 (LF, LB, RF, RB).
    private static final int[][] DUAL = {{0, 2}, {1, 3}, {0, 1}, {2, 3}};
    private static final int[] SINGLE = {0, 2, 1, 3};
    private static final String AUTO = "SystemStatus_1.AutoStatus_flgs", STUTS = "SystemStatus_1.Stut_Active_Status";
    private static final String LR = "SystemStatus_2.LeftRightAxis", FB = "SystemStatus_2.FrontBackAxis";
    private static final String HEX = "0123456789ABCDEF";

    private static final int EXTENDED = 1, RETRACTED = 2, BETWEEN = 4;
    private static final int TRAVEL = 5;          // command frames from fully retracted to fully extended
    private static final int AUTO_FRAMES = 20;    // command frames an auto run takes
    private static final int TILT_STEP = 40;      // axis change per cylinder step (degrees * 100)
    private static final int LEVEL = 18000;
    // AutoStatus_flgs: the app keeps bits 0-2 and takes any of them as "done", so busy is bit 3.
    private static final int AUTO_DONE = 0x01, AUTO_BUSY = 0x08;
    private static final int LOST_LINK_STATUS = 8;
    private static final int ADVERTISING_INTERVAL_MS = 200;

    private static final class Receiver {
        String name, address, code;
        boolean uart;
        ScanResult advert;
    }

    private static final class Link {
        Receiver receiver;
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic tx;
        volatile int dropStatus;
    }

    // "<Module>.<Field>" -> {address, first byte, kind}. Kinds: 'b' one byte holding value + 0x20,
    // 'r' one raw byte, 's' / 'i' / 'v' 2 / 4 / 8 ASCII hex digits, 'c' 4 characters, first highest.
    private final Map<String, int[]> layout = new LinkedHashMap<>();
    private final Map<String, Integer> values = new HashMap<>();
    private final int[] cylinderPos = new int[4], slidePos = new int[4];
    private final List<Receiver> receivers = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();
    private int autoType = 0, autoLeft = 0;
    private PrintStream trace;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private Handler handler;

    public Controller() {
        def("ConnectData", "ICP", 1, 'b', 1);
        def("SystemStatus_1", "Connection_cnt", 1, 'r', 0x20);
        for (int i = 0; i < 4; i++) {
            def("SystemStatus_1", CYLINDERS[i].substring(15), 2 + i, 'b', RETRACTED);
            def("SystemStatus_1", "Option_" + (i + 1), 6 + i, 'b', RETRACTED);
        }
        def("SystemStatus_1", "AirsealStatus_flgs", 10, 'b', 0);
        def("SystemStatus_1", "AutoStatus_flgs", 11, 's', 0);
        def("SystemStatus_1", "Stut_Active_Status", 13, 's', 0);
        def("SystemStatus_1", "IO_Module_Status_flgs", 15, 's', 0x04);     // bit 2: handbrake on
        def("SystemStatus_1", "IO_Module_Status_flgs2", 17, 'b', 0);
        def("SystemStatus_2", "Connection_cnt", 1, 'r', 0x20);
        def("SystemStatus_2", "LeftRightAxis", 2, 'i', LEVEL);
        def("SystemStatus_2", "FrontBackAxis", 6, 'i', LEVEL);
        def("SystemStatus_2", "A_IN_V_IN_Filter", 10, 'i', 1000);           // 1000 / 80 + 0.5 = 13.0 V
        def("SystemStatus_2", "Status_Bits", 14, 'b', 0);
        def("SystemStatus_2", "IO_Module_ErrorStatus_Display_flgs", 15, 's', 0);
        def("SystemStatus_2", "VB_AIR_Status_flgs", 17, 'b', 0);
        def("ErrorStatus", "Alarm", 1, 'b', 0);
        def("ErrorStatus", "AlarmNumber", 2, 'i', 0);
        def("SoftwareEmbedded", "SW_Embedded_app", 1, 'v', 0x014CB3FF);      // 21.804.031
        def("SoftwareEmbedded", "SW_bootloader", 9, 'v', 0x00989681);        // 10.000.001
        def("SoftwareDisplay", "Display_software_number", 1, 'v', 0x0134153C); // 20.190.524
        def("SoftwareDisplay", "Melody_firmware_versie", 9, 'c', 0x31303230);  // "1020", shown as 1.0.2
        def("SystemConfig_1", "EEPROM_Auto_Level_FB_Axis", 1, 'i', LEVEL);
        def("SystemConfig_1", "EEPROM_Auto_Level_LR_Axis", 5, 'i', LEVEL);
        def("SystemConfig_1", "EEPROM_Stuts_Activated", 9, 's', 0x0F);
        String[] config2 = {"EEPROM_StabDrukLinks_Set", "EEPROM_StabDrukRechts_Set", "EEPROM_StabDrukVoor_Set",
                "EEPROM_StabDrukAchter_Set", "EEPROM_VoorDruk_Set", "EEPROM_RetourDruk_Set", "EEPROM_NatrekDruk_Set",
                "EEPROM_Abs_Max_Druk_Set"};
        int[] pressures = {80, 80, 80, 80, 100, 50, 40, 200};
        for (int i = 0; i < 8; i++) {
            def("SystemConfig_2", config2[i], 1 + 2 * i, 's', pressures[i]);
        }
        def("SystemConfig_3", "EEPROM_MaxPressureTimeout_Set", 1, 'i', 30);
        def("SystemConfig_3", "EEPROM_MaxAutoLevelTimeout_Set", 5, 'i', 180);
        def("SystemConfig_3", "EEPROM_ReStabilizeAfterLevelingTime_Set", 9, 'i', 60);
        def("SystemConfig_4", "EEPROM_ElectSettings", 1, 's', 0);
        def("SystemConfig_4", "EEPROM_SensorOffset_FB_Set", 3, 's', 0);
        def("SystemConfig_4", "EEPROM_SensorOffset_LR_Set", 5, 's', 0);
        def("SystemConfig_4", "EEPROM_UserFunctions_Set", 7, 's', 0x3F);      // all six levelling buttons
        def("SystemConfig_4", "EEPROM_SelectWirelessControl", 9, 's', 0);
        def("SystemConfig_4", "EEPROM_ElectSettings2", 11, 's', 0);
        def("SystemConfig_4", "EEPROM_Global_Status_flags", 13, 'b', 0);
        def("SystemConfig_4", "EEPROM_UseSlideWithoutxxx_Set", 14, 's', 0);
        def("SystemConfig_5", "EEPROM_SlideExtendDruk_set", 1, 's', 100);
        def("SystemConfig_5", "EEPROM_SlideRetractDruk_Set", 3, 's', 100);
        def("SystemConfig_5", "EEPROM_Slide1ToScreenPosition", 5, 's', 0x01); // front left
        def("SystemConfig_5", "EEPROM_Slide2ToScreenPosition", 7, 's', 0x04); // front right
        def("SystemConfig_5", "EEPROM_Slide3ToScreenPosition", 9, 's', 0);
        def("SystemConfig_5", "EEPROM_Slide4ToScreenPosition", 11, 's', 0);
        def("SystemConfig_5", "EEPROM_Slides_Activated", 13, 's', 0x03);      // option buttons 1 and 2
        def("SystemConfig_5", "EEPROM_Slide_UnlockInputAirSeal_Active", 15, 's', 0);
    }

    private void def(String module, String field, int offset, char kind, int value) {
        layout.put(module + "." + field, new int[]{0x21 + Arrays.asList(MODULES).indexOf(module), offset, kind});
        values.put(module + "." + field, value);
    }

    public synchronized void attach() {
        if (adapter != null) {
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter.getBluetoothLeScanner();
        handler = new Handler(Looper.getMainLooper());
        for (Receiver r : receivers) {
            register(r);
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    public void addReceiver(String name, String address, String code) {
        add(name, address, code, true);
    }

    public void addReceiverWithoutUart(String name, String address) {
        add(name, address, "0000", false);
    }

    private synchronized void add(String name, String address, String code, boolean uart) {
        Receiver r = new Receiver();
        r.name = name;
        r.address = address;
        r.code = checkCode(code);
        r.uart = uart;
        receivers.add(r);
        if (adapter != null) {
            register(r);
        }
    }

    /** The receiver goes out of range: scans no longer hear it (a link to it stays until dropped). */
    public synchronized void removeReceiver(String address) {
        for (Receiver r : receivers) {
            if (r.address.equalsIgnoreCase(address)) {
                receivers.remove(r);
                if (adapter != null) {
                    ReflectionHelpers.<Set<ScanResult>>getField(shadowOf(scanner), "scanResults").remove(r.advert);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no receiver " + address);
    }

    public synchronized void setCode(String address, String code) {
        for (Receiver r : receivers) {
            if (r.address.equalsIgnoreCase(address)) {
                r.code = checkCode(code);
                return;
            }
        }
        throw new IllegalArgumentException("no receiver " + address);
    }

    private static String checkCode(String code) {
        if (code == null || code.length() != 4) {
            throw new IllegalArgumentException("the connection code has 4 characters: " + code);
        }
        return code;
    }

    public synchronized void set(String field, int value) {
        check(field);
        values.put(field, value);
        int cylinder = Arrays.asList(CYLINDERS).indexOf(field);
        if (cylinder >= 0) {
            cylinderPos[cylinder] = position(value);
        } else if (field.startsWith("SystemStatus_1.Option_")) {
            slidePos[field.charAt(field.length() - 1) - '1'] = position(value);
        }
    }

    public synchronized int get(String field) {
        check(field);
        return values.get(field);
    }

    private void check(String field) {
        if (!layout.containsKey(field)) {
            throw new IllegalArgumentException("unknown field: " + field + (field.endsWith(".Connectcode") ? " (use setCode)" : ""));
        }
    }

    private static int position(int status) {
        return status == EXTENDED ? TRAVEL : status == RETRACTED ? 0 : TRAVEL / 2;
    }

    /** The link is lost without the app asking, as when the phone goes out of range. */
    public void drop() {
        for (Link link : liveLinks()) {
            link.dropStatus = LOST_LINK_STATUS;
            shadowOf(link.gatt).notifyDisconnection(link.receiver.address);
        }
    }

    public synchronized void setTrace(PrintStream out) {
        trace = out;
    }

    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized int lastCommand() {
        return commands.isEmpty() ? -1 : commands.get(commands.size() - 1);
    }

    public boolean isConnected() {
        return !liveLinks().isEmpty();
    }

    private synchronized List<Link> liveLinks() {
        List<Link> live = new ArrayList<>();
        for (Link link : links) {
            if (isLive(link)) {
                live.add(link);
            }
        }
        return live;
    }

    private static boolean isLive(Link link) {
        ShadowBluetoothGatt gatt = shadowOf(link.gatt);
        return gatt.isConnected() && !gatt.isClosed();
    }

    // Stored results reach a scan the moment it starts; a real receiver's advertisements also keep
    // arriving while the scan runs, so each running scan gets every receiver again each interval.
    private void advertise() {
        List<ScanResult> adverts = new ArrayList<>();
        synchronized (this) {
            for (Receiver r : receivers) {
                adverts.add(r.advert);
            }
        }
        // Copied: a callback may start or stop a scan. With Bluetooth off no scan hears anything.
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>();
        if (adapter.isEnabled()) {
            scans.addAll(shadowOf(scanner).getActiveScans());
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            for (ScanResult result : adverts) {
                // Only the scan filters are applied here: every match is delivered at once with
                // CALLBACK_TYPE_ALL_MATCHES, and the rest of the scan's settings is ignored,
                // unlike Android's scanner, which honours them, for example batching results to
                // onBatchScanResults when a report delay is set or using first-match and
                // match-lost callbacks when those callback types are asked for.
                if (callback != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    // Advertises the receiver and watches its connections.
    private void register(Receiver r) {
        BluetoothDevice device = adapter.getRemoteDevice(r.address);
        shadowOf(device).setName(r.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> onNewGatt(r, gatt));
        byte[] name = r.name.getBytes(StandardCharsets.UTF_8);
        UUID uuid = UartService.MELODY_SERVICE_UUID;
        ByteBuffer advert = ByteBuffer.allocate(23 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        advert.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        advert.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        advert.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        // Every advert carries a fixed RSSI of -60 and a timestamp of 0, unlike a real scan, which
        // reports the measured signal strength and the time each advertisement was received.
        r.advert = new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -60, 0L);
        shadowOf(scanner).addScanResult(r.advert);
    }

    private void onNewGatt(Receiver r, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link();
        link.receiver = r;
        link.gatt = gatt;
        link.app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && link.dropStatus != 0) {
                    status = link.dropStatus;
                    link.dropStatus = 0;
                }
                link.app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                link.app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                if (UartService.RX_CHAR_UUID.equals(c.getUuid()) && value != null) {
                    receive(link, value.clone());
                }
                link.app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                link.app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                link.app.onDescriptorWrite(g, d, status);
            }
        });
        BluetoothGattService service;
        if (r.uart) {
            service = new BluetoothGattService(UartService.MELODY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            link.tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            link.tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(link.tx);
        } else {
            // Device Information with the manufacturer name: discoverable, but no UART.
            service = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        synchronized (this) {
            links.removeIf(l -> shadowOf(l.gatt).isClosed());
            links.add(link);
        }
        handler.post(() -> {
            // A phone with Bluetooth off, or a receiver gone out of range, never connects.
            if (shadow.isClosed() || !adapter.isEnabled() || !receivers.contains(r)) {
                return;
            }
            shadow.addDiscoverableService(service);
            if (link.tx != null) {
                shadow.allowCharacteristicNotification(link.tx);
            }
            shadow.notifyConnection(r.address);
        });
    }

    // Runs on the thread that wrote (the app's Timer threads); the answer is notified on the main
    // looper, as Android delivers GATT callbacks off the writer's thread.
    private void receive(Link link, byte[] frame) {
        byte[] answer = null;
        synchronized (this) {
            if (!isLive(link)) {
                return;
            }
            int address = frame.length > 0 ? frame[0] & 0xFF : -1;
            boolean command = frame.length == 20 && (address == 0x22 || address == 0x23);
            int code = command ? digit(frame[2]) * 16 + digit(frame[3]) : -1;
            if (trace != null) {
                trace.println("controller <- " + moduleName(address) + (frame.length == 20
                        ? String.format(" counter 0x%02X", frame[1] & 0xFF) + (command ? " command " + code : "")
                        : " ignored, length " + frame.length));
            }
            if (command) {
                commands.add(code);
                tick(code);
                values.put(MODULES[address - 0x21] + ".Connection_cnt", frame[1] & 0xFF);
            }
            if (frame.length == 20 && address >= 0x21 && address <= 0x2B) {
                answer = encode(address, link.receiver.code);
                if (trace != null) {
                    trace.println("controller -> " + moduleName(address) + " [" + ascii(answer) + "]");
                }
            }
        }
        if (answer != null) {
            byte[] value = answer;
            handler.post(() -> {
                if (isLive(link)) {
                    link.tx.setValue(value);
                    link.app.onCharacteristicChanged(link.gatt, link.tx);
                }
            });
        }
    }

    private static int digit(byte b) {
        return Math.max(Character.digit((char) (b & 0xFF), 16), 0);
    }

    private static String moduleName(int address) {
        return address >= 0x21 && address <= 0x2B ? MODULES[address - 0x21] : String.format("0x%02X", address);
    }

    private static String ascii(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < frame.length; i++) {
            int b = frame[i] & 0xFF;
            sb.append(b >= 0x20 && b < 0x7F && b != '\\' ? String.valueOf((char) b) : String.format("\\x%02X", b));
        }
        return sb.toString();
    }

    // One command frame: 1..5 run (or keep) an auto job, anything else ends it and clears its flags.
    private void tick(int code) {
        if (code >= 1 && code <= 5) {
            autoStep(code);
            return;
        }
        if (autoType != 0) {
            autoType = 0;
            values.put(STUTS, 0);
        }
        values.put(AUTO, values.get(AUTO) & ~(AUTO_BUSY | AUTO_DONE));
        if (code >= 6 && code <= 13) {
            for (int i : DUAL[(code - 6) / 2]) {
                moveCylinder(i, (code - 6) % 2 == 0);
            }
        } else if (code >= 14 && code <= 21) {
            move(slidePos, (code - 14) / 2, (code - 14) % 2 == 0, "SystemStatus_1.Option_" + ((code - 14) / 2 + 1));
        } else if (code >= 23 && code <= 30) {
            moveCylinder(SINGLE[(code - 23) / 2], (code - 23) % 2 == 0);
        }
    }

    private void autoStep(int type) {
        boolean store = type == 4;
        if (type != autoType) {
            autoType = type;
            autoLeft = AUTO_FRAMES;
            values.put(AUTO, (values.get(AUTO) & ~AUTO_DONE) | AUTO_BUSY);
            values.put(STUTS, store ? 0xAA : 0x55);
        }
        if (autoLeft == 0) {
            return;
        }
        autoLeft--;
        for (int i = 0; i < 4; i++) {
            cylinderPos[i] = autoLeft > 0 ? TRAVEL / 2 : store ? 0 : TRAVEL;
            values.put(CYLINDERS[i], autoLeft > 0 ? BETWEEN : store ? RETRACTED : EXTENDED);
        }
        if (!store) {
            int lr = values.get("SystemConfig_1.EEPROM_Auto_Level_LR_Axis"), fb = values.get("SystemConfig_1.EEPROM_Auto_Level_FB_Axis");
            values.put(LR, autoLeft > 0 ? (values.get(LR) + lr) / 2 : lr);
            values.put(FB, autoLeft > 0 ? (values.get(FB) + fb) / 2 : fb);
        }
        if (autoLeft == 0) {
            values.put(AUTO, (values.get(AUTO) & ~AUTO_BUSY) | AUTO_DONE);
            values.put(STUTS, 0);
        }
    }

    // Left cylinders tilt the left-right axis one way and right ones the other; front and rear
    // do the same to the front-back axis.
    private void moveCylinder(int i, boolean extend) {
        if (move(cylinderPos, i, extend, CYLINDERS[i])) {
            int step = extend ? TILT_STEP : -TILT_STEP;
            values.put(LR, Math.max(0, Math.min(0xFFFF, values.get(LR) + (i % 2 == 0 ? step : -step))));
            values.put(FB, Math.max(0, Math.min(0xFFFF, values.get(FB) + (i < 2 ? step : -step))));
        }
    }

    private boolean move(int[] pos, int i, boolean extend, String field) {
        int p = Math.max(0, Math.min(TRAVEL, pos[i] + (extend ? 1 : -1)));
        boolean moved = p != pos[i];
        pos[i] = p;
        values.put(field, p == TRAVEL ? EXTENDED : p == 0 ? RETRACTED : BETWEEN);
        return moved;
    }

    // The module frame as MainActivity.UARTStatusChangeReceiver reads it: unused bytes '0', bytes
    // 18-19 the CRC-8 of bytes 0..17 as two hex digits.
    private byte[] encode(int address, String code) {
        byte[] frame = new byte[20];
        Arrays.fill(frame, (byte) '0');
        frame[0] = (byte) address;
        for (Map.Entry<String, int[]> e : layout.entrySet()) {
            int[] at = e.getValue();
            int value = values.get(e.getKey());
            if (at[0] != address) {
                continue;
            }
            if (at[2] == 'b') {
                frame[at[1]] = (byte) (value + 0x20);
            } else if (at[2] == 'r') {
                frame[at[1]] = (byte) value;
            } else if (at[2] == 'c') {
                for (int k = 0; k < 4; k++) {
                    frame[at[1] + k] = (byte) (value >>> (24 - 8 * k));
                }
            } else {
                hex(frame, at[1], value, at[2] == 's' ? 2 : at[2] == 'i' ? 4 : 8);
            }
        }
        if (address == 0x21) {
            for (int k = 0; k < 4; k++) {
                frame[2 + k] = (byte) code.charAt(k);
            }
        }
        hex(frame, 18, crc8(frame, 18), 2);
        return frame;
    }

    private static void hex(byte[] frame, int offset, int value, int digits) {
        for (int k = digits - 1; k >= 0; k--, value >>>= 4) {
            frame[offset + k] = (byte) HEX.charAt(value & 0xF);
        }
    }

    // CRC-8: polynomial 0x07, initial 0, not reflected, no final xor.
    private static int crc8(byte[] frame, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
