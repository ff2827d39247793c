// The hosts' part under Robolectric, for the example and the tests: the uni-app page that calls
// TestModule, and Android's live-wallpaper preview that binds VideoWallpaperService. It does what
// those hosts do and no more.
package com.example.myplugin_testmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.shadow.api.Shadow;

public class UniHost {

    private static final long TIMEOUT_MS = 30_000;

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final TestModule module = new TestModule();

    /** A host page whose user has granted storage access; the module's instance context is its Activity. */
    public UniHost() {
        this(true);
    }

    public UniHost(boolean grantStorage) {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        if (grantStorage) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Robolectric's own media provider refuses a delete that matches no row, as a device does not.
        ShadowContentResolver.registerProviderInternal("media", null);
        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * Calls the module's @UniJSMethod of that name and returns what its callback hands back, or
     * null if none comes in time. A live-wallpaper preview that it opens is set or cancelled.
     */
    public JSONObject call(String name, JSONObject options, boolean setInPreview) throws Exception {
        Method method = null;
        for (Method candidate : TestModule.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("TestModule has no @UniJSMethod " + name);
        }
        AtomicReference<Object> result = new AtomicReference<>();
        method.invoke(module, options, (UniJSCallback) result::set);
        ShadowActivity shadowActivity = shadowOf(activity);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
            if (started != null) {
                answerPreview(started, setInPreview);
            } else if (result.get() == null) {
                Thread.sleep(10);
            }
        }
        return (JSONObject) result.get();
    }

    /**
     * The system preview's part: attaches the named service's engine in preview, then either
     * attaches the home engine and answers RESULT_OK, or detaches the preview and answers
     * RESULT_CANCELED.
     */
    private void answerPreview(ShadowActivity.IntentForResult started, boolean set) throws Exception {
        if (!WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(started.intent.getAction())) {
            return;
        }
        ComponentName component = started.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        IWallpaperService service = bind(Class.forName(component.getClassName()).asSubclass(WallpaperService.class));
        IBinder preview = new Binder();
        attach(service, preview, true);
        if (set) {
            attach(service, new Binder(), false);
            module.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        } else {
            detach(service, preview);
            module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    public static IWallpaperService bind(Class<? extends WallpaperService> type) throws Exception {
        // Robolectric's display has no committed state, which an engine reads as a screen that is
        // off and so never visible: the screen here is on.
        DisplayInfo screen = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        screen.committedState = Display.STATE_ON;
        Method changeDisplay = ShadowDisplayManagerGlobal.class.getDeclaredMethod("changeDisplay", int.class, DisplayInfo.class);
        changeDisplay.setAccessible(true);
        changeDisplay.invoke(Shadow.extract(DisplayManagerGlobal.getInstance()), Display.DEFAULT_DISPLAY, screen);
        WallpaperService service = Robolectric.setupService(type);
        return IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
    }

    /** Attaches an engine as the system does, which creates it and its surface, shows it and returns it. */
    public static IWallpaperEngine attach(IWallpaperService service, IBinder token, boolean preview)
            throws RemoteException {
        AtomicReference<IWallpaperEngine> engine = new AtomicReference<>();
        service.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine attached, int displayId) {
                engine.set(attached);
            }

            @Override
            public void engineShown(IWallpaperEngine shown) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
            }
        }, token, WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 2400, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The attached wallpaper window is then shown.
        engine.get().setVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return engine.get();
    }

    public static void detach(IWallpaperService service, IBinder token) throws RemoteException {
        service.detach(token);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
