/*
 * Acts as the system side for the app's accessibility services under Robolectric, driven by the
 * secure setting that lists enabled services. enable adds a service's short name to that list,
 * writes it, and calls sync. sync compares the list with the bound map: it unbinds and destroys
 * services no longer listed, and connects listed ones from the app's own package. connect
 * registers a proxy connection under a fresh id before creating the service, so the service's
 * calls reach that proxy. A disableSelf call through the proxy only edits the list; the service
 * stays bound until the next sync.
 */
package com.daldano.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityInteractionClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part for the app's accessibility services: a service listed in the secure setting
 * enabled_accessibility_services is bound (created, given a connection that keeps its service info
 * from the manifest, then onServiceConnected); disableSelf takes it off the list, and a service off
 * the list is unbound and destroyed.
 */
public final class ServiceHost {
    /**
     * Pre-incremented before each use, so the first id is 101. Being static, ids stay distinct
     * across every ServiceHost in the same process.
     */
    private static int connections = 100;
    private final Context app;
    /**
     * Insertion-ordered, so callers iterating the values see services in the order they were
     * bound.
     */
    public final Map<ComponentName, ServiceController<? extends AccessibilityService>> bound = new LinkedHashMap<>();

    public ServiceHost(Context app) {
        this.app = app;
    }

    /** Enables the service in the secure settings, as the user does, and binds it. */
    public <T extends AccessibilityService> T enable(Class<T> type) {
        ComponentName name = new ComponentName(app, type);
        List<String> on = enabled();
        // Skipping a name already listed keeps duplicates out; enabling a bound service again only
        // re-syncs.
        if (!on.contains(name.flattenToShortString())) on.add(name.flattenToShortString());
        write(on);
        sync();
        // The lookup depends on sync having bound the name, and sync binds only components of the
        // app's own package.
        return type.cast(bound.get(name).get());
    }

    /** Binds the listed services that are not bound and unbinds the bound ones no longer listed. */
    public List<String> sync() {
        List<String> changes = new ArrayList<>();
        List<ComponentName> on = new ArrayList<>();
        // A missing accessibility_enabled value reads as 0, which leaves the list empty, so every
        // bound service is unbound below.
        if (Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1)
            for (String entry : enabled()) on.add(ComponentName.unflattenFromString(entry));
        // The loop walks a copy of the keys because it removes entries from the map while
        // iterating.
        for (ComponentName name : new ArrayList<>(bound.keySet()))
            if (!on.contains(name)) {
                bound.remove(name).unbind().destroy();
                changes.add("unbound " + name.flattenToShortString());
            }
        for (ComponentName name : on)
            if (name != null && name.getPackageName().equals(app.getPackageName()) && !bound.containsKey(name)) {
                bound.put(name, connect(name));
                changes.add("bound " + name.flattenToShortString());
            }
        return changes;
    }

    private ServiceController<? extends AccessibilityService> connect(ComponentName name) {
        ServiceController<? extends AccessibilityService> controller;
        // A one-element array lets the proxy's lambda replace the info that setServiceInfo sends.
        AccessibilityServiceInfo[] info = new AccessibilityServiceInfo[1];
        try {
            controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(AccessibilityService.class),
                    new Intent().setComponent(name));
            // The info is built from the manifest entry resolved with its meta-data, as the system
            // reads it.
            info[0] = new AccessibilityServiceInfo(app.getPackageManager().resolveService(new Intent().setComponent(name),
                    android.content.pm.PackageManager.GET_META_DATA), app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        int id = ++connections;
        Object connection = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServiceInfo": return info[0];
                        case "setServiceInfo": info[0] = (AccessibilityServiceInfo) args[0]; return null;
                        // Only the settings list changes here; the unbind comes from the next
                        // sync. write also sets accessibility_enabled to 1.
                        case "disableSelf": {
                            List<String> on = enabled();
                            on.remove(name.flattenToShortString());
                            write(on);
                            return null;
                        }
                        // Identity-based hashCode and equals keep the proxy usable as a map key.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: {
                            Class<?> type = method.getReturnType();
                            // A proxy that returns null for a primitive return type throws, so
                            // these four primitive types get zero or false.
                            return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L
                                    : type == float.class ? 0f : null;
                        }
                    }
                });
        // The connection is added before create, so any call the service makes while starting
        // already finds its id.
        AccessibilityInteractionClient.addConnection(id, (IAccessibilityServiceConnection) connection, false);
        AccessibilityService service = controller.create().get();
        ReflectionHelpers.setField(service, "mConnectionId", id);
        controller.bind();
        // onServiceConnected runs only after bind, matching the system's order.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return controller;
    }

    public List<String> enabled() {
        String value = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        List<String> list = new ArrayList<>();
        // Entries are colon-separated, and empty ones are dropped. For example, "a/.A::b/.B" gives
        // two entries, and a null setting gives an empty list.
        if (value != null) for (String entry : value.split(":")) if (!entry.isEmpty()) list.add(entry);
        return list;
    }

    private void write(List<String> on) {
        // An empty list writes "", which enabled() reads back as no entries.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", on));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }
}
