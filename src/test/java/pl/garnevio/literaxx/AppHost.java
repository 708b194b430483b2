package pl.garnevio.literaxx;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import pl.garnevio.literaxx.services.GameSearchingService;
import pl.garnevio.literaxx.services.OfflineClientService;
import pl.garnevio.literaxx.services.OnlineClientService;
import pl.garnevio.literaxx.services.ServerService;

/**
 * What the device gives the app under Robolectric: the app's services created and bound as
 * Android binds them, and Wi-Fi on 127.0.0.1/255.0.0.0, so the search broadcast goes to
 * 127.255.255.255 (the network rule of every run).
 */
public final class AppHost {

    public static ServerService server;
    public static OfflineClientService offlineClient;
    public static OnlineClientService onlineClient;
    public static GameSearchingService searching;

    private static final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();

    public static void start(String ownAddress) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ownAddress));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        server = bind(app, ServerService.class);
        offlineClient = bind(app, OfflineClientService.class);
        onlineClient = bind(app, OnlineClientService.class);
        searching = bind(app, GameSearchingService.class);
    }

    /** Destroys the services, as Android does when the app's process ends. */
    public static void stop() {
        for (ServiceController<?> controller : controllers)
            controller.destroy();
        controllers.clear();
    }

    private static <T extends Service> T bind(Application app, Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        T service = controller.get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /**
     * Android's own managed dialogs (Activity.showDialog and friends): Robolectric's ShadowActivity
     * calls onPrepareDialog only when it first makes a dialog, and without its args. For a test
     * class, use {@code @Config(shadows = AppHost.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected void showDialog(int id) {
            reflector(Framework.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct void showDialog(int id);

            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }
    }
}
