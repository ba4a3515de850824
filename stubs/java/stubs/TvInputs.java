// Stand-in (stubs/): the TV's input service, for runs and tests of the inputs popup.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TV's input service (the "tv_input" system service behind TvInputManager): a few
 * hardware inputs with their connection states. An input is "LABEL=STATE", e.g.
 * "HDMI 1=connected,HDMI 2=disconnected,AV=standby,TV=connected"; labels starting with HDMI are
 * HDMI inputs, TV or TUNER a system tuner, anything else a composite input. Input n (from 1) gets
 * the id "stubs.tvinput/.Passthrough/HWn" (the tuner "stubs.tvinput/.Tuner/HWn"). Robolectric has no
 * such service; {@link Service#install} registers this one in its place, and state changes reach
 * the registered TvInputManager callbacks as the TV's service sends them.
 *
 * <p>Alone: {@code java -cp target/test-classes stubs.TvInputs "HDMI 1=connected,HDMI 2=disconnected"}
 * prints the inputs the service would report.
 */
public final class TvInputs {
    public static final int CONNECTED = 0, STANDBY = 1, DISCONNECTED = 2;
    public static final int TYPE_TUNER = 0, TYPE_COMPOSITE = 1001, TYPE_HDMI = 1007;

    /** Inputs by id, in the order given. */
    public final Map<String, Input> inputs = new LinkedHashMap<>();

    public static final class Input {
        public final String id, label;
        public final int type;
        public int state;

        Input(String id, String label, int type, int state) {
            this.id = id; this.label = label; this.type = type; this.state = state;
        }
    }

    public TvInputs(String spec) {
        int n = 0;
        for (String part : spec.split(",")) {
            if (part.trim().isEmpty()) continue;
            String[] kv = part.split("=", 2);
            String label = kv[0].trim();
            String upper = label.toUpperCase(java.util.Locale.ROOT);
            int type = upper.startsWith("HDMI") ? TYPE_HDMI
                    : upper.equals("TV") || upper.startsWith("TUNER") ? TYPE_TUNER : TYPE_COMPOSITE;
            String id = "stubs.tvinput/." + (type == TYPE_TUNER ? "Tuner" : "Passthrough") + "/HW" + ++n;
            inputs.put(id, new Input(id, label, type, state(kv.length > 1 ? kv[1].trim() : "connected")));
        }
    }

    static int state(String word) {
        switch (word) {
            case "connected": return CONNECTED;
            case "standby": return STANDBY;
            case "disconnected": return DISCONNECTED;
            default: throw new IllegalArgumentException("state is connected, standby or disconnected: " + word);
        }
    }

    /** The id of the input with this label. */
    public String id(String label) {
        for (Input input : inputs.values()) if (input.label.equals(label)) return input.id;
        throw new IllegalArgumentException("no input " + label);
    }

    public static void main(String[] args) {
        for (Input input : new TvInputs(args.length > 0 ? args[0] : "").inputs.values())
            System.out.println(input.id + " " + input.label + " type " + input.type + " state " + input.state);
    }

    /** The service as TvInputManager reaches it: ITvInputManager's calls that the manager makes. */
    public static final class Service implements java.lang.reflect.InvocationHandler {
        public final TvInputs tv;
        private final List<android.media.tv.ITvInputManagerCallback> callbacks = new ArrayList<>();

        private Service(TvInputs tv) {
            this.tv = tv;
        }

        /** Puts these inputs in place of the TV's input service for activities created from now on. */
        public static Service install(String spec) {
            Service service = new Service(new TvInputs(spec));
            org.robolectric.shadows.ShadowServiceManager.addBinderService(android.content.Context.TV_INPUT_SERVICE,
                    android.media.tv.ITvInputManager.class,
                    (android.media.tv.ITvInputManager) java.lang.reflect.Proxy.newProxyInstance(
                            TvInputs.class.getClassLoader(), new Class<?>[] {android.media.tv.ITvInputManager.class},
                            service));
            return service;
        }

        /** An input's connection changes, e.g. a device on HDMI 2 is switched on. */
        public void setState(String label, int state) throws android.os.RemoteException {
            String id = tv.id(label);
            tv.inputs.get(id).state = state;
            for (android.media.tv.ITvInputManagerCallback callback : new ArrayList<>(callbacks))
                callback.onInputStateChanged(id, state);
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getTvInputList":
                    List<android.media.tv.TvInputInfo> list = new ArrayList<>();
                    for (Input input : tv.inputs.values()) list.add(info(input));
                    return list;
                case "getTvInputInfo":
                    Input input = tv.inputs.get((String) args[0]);
                    return input == null ? null : info(input);
                case "getTvInputState":
                    Input known = tv.inputs.get((String) args[0]);
                    return known == null ? DISCONNECTED : known.state;
                case "registerCallback":
                    callbacks.add((android.media.tv.ITvInputManagerCallback) args[0]);
                    return null;
                case "unregisterCallback":
                    callbacks.remove(args[0]);
                    return null;
                default:
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L : null;
            }
        }

        /** The input as the service describes it; the tuner belongs to a system app. */
        private static android.media.tv.TvInputInfo info(Input input) throws Exception {
            android.content.pm.ServiceInfo service = new android.content.pm.ServiceInfo();
            service.packageName = "stubs.tvinput";
            service.name = input.id.substring("stubs.tvinput/".length(), input.id.lastIndexOf('/'));
            service.applicationInfo = new android.content.pm.ApplicationInfo();
            service.applicationInfo.packageName = service.packageName;
            service.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
            android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
            resolve.serviceInfo = service;
            // TvInputInfo is built by the system from the service's metadata; its full constructor
            // takes the same values.
            java.lang.reflect.Constructor<android.media.tv.TvInputInfo> make =
                    android.media.tv.TvInputInfo.class.getDeclaredConstructor(android.content.pm.ResolveInfo.class,
                            String.class, int.class, boolean.class, CharSequence.class, int.class,
                            android.graphics.drawable.Icon.class, android.graphics.drawable.Icon.class,
                            android.graphics.drawable.Icon.class, String.class, boolean.class, boolean.class, int.class,
                            android.hardware.hdmi.HdmiDeviceInfo.class, boolean.class, int.class, String.class,
                            android.os.Bundle.class);
            make.setAccessible(true);
            return make.newInstance(resolve, input.id, input.type, true, input.label, 0, null, null, null, null,
                    false, false, input.type == TYPE_TUNER ? 1 : 0, null, false, 0, null, null);
        }
    }
}
