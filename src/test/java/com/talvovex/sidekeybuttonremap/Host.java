package com.talvovex.sidekeybuttonremap;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app in these tests: starts and connects the services, keeps the
 * device state (grants, lock, running services) and moves the clock.
 */
class Host {
    static final List<ServiceController<?>> started = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Creates the service, connects it as the accessibility manager does and calls onServiceConnected. */
    static <T extends SideActionsHybrid> T connect(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        started.add(controller);
        T service = controller.get();
        // The info starts as the manifest and the service's XML give it.
        ResolveInfo declared = app().getPackageManager().resolveService(new Intent(app(), type), PackageManager.GET_META_DATA);
        final AccessibilityServiceInfo[] info = {ReflectionHelpers.callConstructor(AccessibilityServiceInfo.class,
                ReflectionHelpers.ClassParameter.from(ResolveInfo.class, declared),
                ReflectionHelpers.ClassParameter.from(Context.class, app()))};
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                Host.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getServiceInfo": return info[0];
                            case "setServiceInfo": info[0] = (AccessibilityServiceInfo) args[0]; return null;
                            case "asBinder": return new Binder();
                            default: return nothing(method);
                        }
                    }
                });
        int id = 4200 + started.size();
        ReflectionHelpers.setField(service, "mConnectionId", id);
        AccessibilityInteractionClient.addConnection(id, connection, false);
        service.onServiceConnected();
        return service;
    }

    /** What a binder call that the test does not follow answers. */
    static Object nothing(Method method) {
        Class<?> r = method.getReturnType();
        if (r == boolean.class) {
            return false;
        }
        if (r == int.class) {
            return 0;
        }
        return r == long.class ? (Object) 0L : null;
    }

    static void destroyAll() {
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
        started.clear();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static void lock(boolean locked) {
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    static void bixbyKey() {
        // KeyCharacterMap.deviceHasKey asks about any device, which the input manager files under -1.
        ReflectionHelpers.callInstanceMethod(shadowOf(app().getSystemService(InputManager.class)), "addDeviceKeys",
                ReflectionHelpers.ClassParameter.from(int.class, -1), ReflectionHelpers.ClassParameter.from(int[].class, new int[]{1082}));
    }

    /** Marks the services as running, as ActivityManager.getRunningServices reports them. */
    static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            list.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static final File LOG = new File(System.getenv("LOGCAT_BUFFER"));

    /** Empties the log before a service starts; call readerStarted once it has. */
    static void clearLog() {
        LOG.delete();
    }

    /** Waits until the service's reader has started and its "logcat -c" is done. */
    static void readerStarted() throws Exception {
        for (int i = 0; i < 200 && !(LOG.exists() && !clearing()); i++) {
            Thread.sleep(50);
        }
    }

    static boolean clearing() {
        for (Iterator<ProcessHandle> it = ProcessHandle.current().children().iterator(); it.hasNext(); ) {
            if (it.next().info().commandLine().orElse("").endsWith("logcat -c")) {
                return true;
            }
        }
        return false;
    }

    /** Shows the package's window in front and tells the service, as the accessibility manager does. */
    static void windowChanged(SideActionsHybrid service, String pkg) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
    }

    /** Appends lines to the device log, as the system's input and pen drivers write them. */
    static void log(String... lines) throws IOException {
        try (FileWriter out = new FileWriter(LOG, true)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
    }

    /** Runs the main thread's posted work until the condition holds, for at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean waitForAction(final AccessibilityService service, final int action) throws InterruptedException {
        return waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return shadowOf(service).getGlobalActionsPerformed().contains(action);
            }
        });
    }

    /** Grants usage access: the app can see the last hour's usage. */
    static void usageAccess() {
        long now = System.currentTimeMillis();
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.app")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).build());
    }
}
