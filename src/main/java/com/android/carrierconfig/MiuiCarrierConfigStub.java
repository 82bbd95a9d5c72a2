/*
 * Forwards carrier config loading and filter checks to an implementation built once by reflection
 * when the class initializes. If that class cannot be found or built, sInstance stays null.
 * Loading then does nothing and checkMiuiFilters returns false, so callers keep working without
 * it.
 */
package com.android.carrierconfig;

import android.content.Context;
import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.util.Log;

import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;

public abstract class MiuiCarrierConfigStub {
    private static volatile IMiuiCarrierConfig sInstance = null;
    static {
        try {
            // The no-argument constructor is made accessible so it can be invoked even when it is
            // not public.
            Constructor constructor = Class.forName(
                "com.android.carrierconfig.MiuiCarrierConfigStubImpl").
                getDeclaredConstructor();
            constructor.setAccessible(true);
            sInstance = (IMiuiCarrierConfig) constructor.newInstance();
        } catch (Exception e) {
            Log.e("MiuiCarrierConfigStub", "failed to initialize miui instance ...");
        }
    }
    public static void loadMiuiCarrierConfig(Context context, PersistableBundle configs,
        CarrierIdentifier id, String privatePath) {
        if (sInstance != null) {
            sInstance.loadMiuiCarrierConfig(context, configs, id, privatePath);
        }
    }

    public static boolean checkMiuiFilters(XmlPullParser parser, CarrierIdentifier id,
        String privatePath, Object... args) {
        if (sInstance != null) {
            return sInstance.checkMiuiFilters(parser, id, privatePath, args);
        }
        return false;
    }
}
