/*
 * Supplies carrier configuration as a CarrierService by reading plmn_carrier_config XML from an
 * overlay APK's assets and from this app's own resources. onLoadConfig creates a pull parser and
 * hands it to loadConfig, which parses each matching asset file and then the packaged resource
 * through readConfigFromXml. That method keeps a plmn_carrier_config element only when
 * checkFilters accepts its attributes for the carrier identifier and SKU, and checkMccMncMatch
 * accepts the mccmnc or mcc arrays inside it. Results are merged with putAll, so values read later
 * replace earlier ones under the same key.
 */
package com.android.carrierconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.service.carrier.CarrierService;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlmnCarrierConfigService extends CarrierService {
    /**
     * Created lazily on the first onLoadConfig call, under the lock on this service.
     */
    private XmlPullParserFactory mFactory;

    private Context mAppContext;
    /**
     * Built in the constructor and used by loadConfig to list and open the asset files.
     */
    private AssetManager mAssetManager;

    public PlmnCarrierConfigService() {
        try {
            logd("PlmnCarrierConfigService");
            mAppContext = ActivityThread.currentApplication().getApplicationContext();
            // Load the overlay APK's assets through the hidden addAssetPath method.
            mAssetManager = AssetManager.class.newInstance();
            AssetManager.class.getDeclaredMethod("addAssetPath", String.class)
                    .invoke(mAssetManager, "/system/product/overlay/OplusCarrierConfig.apk");
        } catch (Exception exception) {
            loge("PlmnCarrierConfigService: " + exception.getMessage());
        }
    }

    @Override
    public PersistableBundle onLoadConfig(CarrierIdentifier id) {
        logd("onLoadConfig");
        try {
            XmlPullParser parser = null;
            // Only factory and parser creation are locked; each call gets its own parser, so the
            // parsing itself runs outside the lock.
            synchronized (this) {
                if (this.mFactory == null) {
                    this.mFactory = XmlPullParserFactory.newInstance();
                }
                parser = this.mFactory.newPullParser();
            }
            return loadConfig(parser, id);
        } catch (XmlPullParserException e) {
            loge("Failed to load config", e);
            // A factory or parser creation failure yields an empty config rather than an
            // exception.
            return new PersistableBundle();
        }
    }

    PersistableBundle loadConfig(XmlPullParser parser, CarrierIdentifier id) {
        logd("loadConfig");
        PersistableBundle config = new PersistableBundle();
        // Passed down so checkFilters can compare sku attributes against it, ignoring case.
        String sku = getApplicationContext().getResources().getString(R.string.sku_filter);
        try {
            PersistableBundle bundle = new PersistableBundle();
            for (String fileName : this.mAssetManager.list("")) {
                if (fileName.startsWith("plmn_carrier_config")) {
                    logd("file: " + fileName);
                    // Each matching asset file is merged into bundle, a later one winning on a key.
                    try (InputStream input = this.mAssetManager.open(fileName)) {
                        parser.setInput(input, "utf-8");
                        bundle.putAll(readConfigFromXml(parser, id, sku));
                    }
                }
            }
            config.putAll(bundle);
        } catch (IOException | XmlPullParserException e) {
            loge(e.toString());
            // A read or parse failure in any asset file discards everything merged from the
            // assets, including files that parsed fine; the resource below is still applied.
            config = new PersistableBundle();
        }
        // Merged after the asset files, so keys from this resource override asset values.
        XmlResourceParser carrierConfig = this.mAppContext.getResources().getXml(R.xml.plmn_carrier_config);
        try {
            config.putAll(readConfigFromXml(carrierConfig, id, sku));
        } catch (IOException | XmlPullParserException e2) {
            Log.e(PlmnCarrierConfigService.class.getSimpleName(), e2.toString());
        } finally {
            carrierConfig.close();
        }
        return config;
    }

    private PersistableBundle readConfigFromXml(XmlPullParser parser, CarrierIdentifier id, String sku)
            throws IOException, XmlPullParserException {
        PersistableBundle config = new PersistableBundle();
        if (parser == null) {
            return config;
        }
        logd("readConfigFromXml");
        while (true) {
            int type = parser.next();
            // The whole document is scanned, so every matching element is merged and later
            // elements override earlier keys.
            if (type == XmlPullParser.END_DOCUMENT) {
                return config;
            }
            if (type == XmlPullParser.START_TAG && "plmn_carrier_config".equals(parser.getName())
                    && checkFilters(parser, id, sku)) {
                // restoreFromXml consumes the element's contents, and the loop then resumes with
                // the next event.
                PersistableBundle bundle = PersistableBundle.restoreFromXml(parser);
                if (checkMccMncMatch(bundle, id)) {
                    config.putAll(bundle);
                }
            }
        }
    }

    /**
     * Example: with MCC 310 and MNC 260, mccMnc is 310260. If the bundle has an mccmnc array, it
     * must contain 310260 and any mcc array is ignored. Otherwise an mcc array must contain 310,
     * and with neither array the bundle matches. A null bundle or id never matches.
     */
    private boolean checkMccMncMatch(PersistableBundle bundle, CarrierIdentifier id) {
        if (bundle == null || id == null) {
            return false;
        }
        String[] mccMncArray = bundle.getStringArray("mccmnc");
        String[] mcc3Array = bundle.getStringArray("mcc");
        String mcc = id.getMcc();
        String mccMnc = id.getMcc() + id.getMnc();
        if (mccMncArray != null) {
            if (Arrays.asList(mccMncArray).contains(mccMnc)) {
                return true;
            }
            return false;
        } else if (mcc3Array == null) {
            return true;
        } else {
            if (Arrays.asList(mcc3Array).contains(mcc)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Checks each attribute of the current start tag. All must match, the first mismatch returns
     * false, and unknown attribute names are ignored. A null id lets every filter pass except sku,
     * which is always compared.
     */
    private boolean checkFilters(XmlPullParser parser, CarrierIdentifier id, String sku) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String tag = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            boolean match = true;
            switch (tag) {
                case "cid":
                    // Either carrier ID may match, so cid="1" passes when the carrier ID or the
                    // specific carrier ID equals 1.
                    if (!(id == null ||
                            (Integer.parseInt(value) == id.getCarrierId()) ||
                            (Integer.parseInt(value) == id.getSpecificCarrierId()))) {
                        match = false;
                    }
                    break;
                case "mcc":
                    if (!(id == null ||
                            value.equals(id.getMcc()))) {
                        match = false;
                    }
                    break;
                case "mnc":
                    if (!(id == null ||
                            value.equals(id.getMnc()))) {
                        match = false;
                    }
                    break;
                case "sku":
                    match = value.equalsIgnoreCase(sku);
                    break;
                case "spn":
                    // SPN and IMSI matching use the DefaultCarrierConfigService helpers.
                    if (!(id == null || DefaultCarrierConfigService.matchOnSP(value, id))) {
                        match = false;
                    }
                    break;
                case "gid1":
                    if (!(id == null ||
                            value.equalsIgnoreCase(id.getGid1()))) {
                        match = false;
                    }
                    break;
                case "gid2":
                    if (!(id == null ||
                            value.equalsIgnoreCase(id.getGid2()))) {
                        match = false;
                    }
                    break;
                case "imsi":
                    if (!(id == null || DefaultCarrierConfigService.matchOnImsi(value, id))) {
                        match = false;
                    }
                    break;
                default:
                    break;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Delegates to CarrierService, which supplies the binder the system uses to call
        // onLoadConfig.
        return super.onBind(intent);
    }

    /**
     * Every log helper writes under the same tag, so this service's output can be filtered
     * together.
     */
    private static void logd(String msg) {
        Log.d("PlmnCarrierConfigService", msg);
    }

    private static void loge(String msg) {
        Log.e("PlmnCarrierConfigService", msg);
    }

    private static void loge(String msg, Throwable tr) {
        Log.e("PlmnCarrierConfigService", msg);
    }
}
