/*
 * Prepares a Robolectric application as a test host. boot() first restores process-wide state,
 * then enables Bluetooth, declares BLE support, grants scan, connect and location permissions,
 * registers a created UartService's binder for bindService, and sets up the lifecycle initializer
 * provider. resetProcess zeroes ProcessLifecycleOwner's counters, clears the LocalBroadcastManager
 * singleton, and restores the app's non-final statics from a snapshot taken while the map is
 * empty, by scanning compiled classes. Values recorded as their class are rebuilt through a
 * no-argument constructor, and arrays are copied.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnenix.hpchydraulics.activity.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone that hosts the app (Robolectric is the host): Bluetooth on and BLE
 * supported, runtime permissions answered as a user tapping "Allow", the UartService created and
 * bound, and lifecycle-process's provider created, as Android does before the launcher activity.
 * It also puts the app's static state back as a fresh process would have it, since Robolectric
 * keeps one class loader for all tests.
 */
public final class Phone {
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private Phone() {
    }

    public static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        resetProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        UartService service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        return app;
    }

    /**
     * Fresh process: ProcessLifecycleOwner's counters, no LocalBroadcastManager yet, and the app's
     * static fields as at start.
     */
    private static void resetProcess() {
        try {
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            set(owner, "mStartedCounter", 0);
            set(owner, "mResumedCounter", 0);
            set(owner, "mPauseSent", true);
            set(owner, "mStopSent", true);
            LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
            if (registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                registry.setCurrentState(Lifecycle.State.CREATED);
            }
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            if (initialStatics.isEmpty()) {
                snapshotStatics(new File("target/classes/com/alnenix/hpchydraulics"), "com.alnenix.hpchydraulics");
            }
            for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
                Object value = e.getValue();
                // Objects that the app fills (lists, receivers, config data) start anew.
                if (value instanceof Class) {
                    value = ((Class<?>) value).getDeclaredConstructor().newInstance();
                } else if (value != null && value.getClass().isArray()) {
                    value = cloneArray(value);
                }
                e.getKey().set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object cloneArray(Object array) {
        int length = java.lang.reflect.Array.getLength(array);
        Object copy = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }

    private static void snapshotStatics(File dir, String pkg) throws ReflectiveOperationException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                snapshotStatics(f, pkg + "." + f.getName());
            } else if (f.getName().endsWith(".class") && !f.getName().equals("R.class") && !f.getName().startsWith("R$")) {
                Class<?> c = Class.forName(pkg + "." + f.getName().replace(".class", ""), true, Phone.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        if (value != null && value.getClass().isArray()) {
                            value = cloneArray(value);
                        } else if (value != null && !(value instanceof String) && !(value instanceof Number)
                                && !(value instanceof Boolean) && !value.getClass().isEnum()) {
                            value = value.getClass();
                        }
                        initialStatics.put(field, value);
                    }
                }
            }
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
