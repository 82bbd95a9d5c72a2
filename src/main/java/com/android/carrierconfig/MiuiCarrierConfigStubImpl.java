/*
 * Merges extra carrier config values into a caller's bundle and tests whether an XML element's
 * filter attributes match the current SIM and device. loadMiuiCarrierConfig reads vendor_miui and
 * then vendor_device, each from /apex, /opconfig or bundled resources, and parses each with
 * DefaultCarrierConfigService.readConfigFromXml. The filter check ANDs a test for every attribute
 * of the current element, and an include attribute loads an asset bundle into mDefaultPb. The next
 * merge puts that staged bundle into configs ahead of the parsed values and then clears it, so
 * state carries across calls on one instance.
 */
package com.android.carrierconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.service.carrier.CarrierIdentifier;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MiuiCarrierConfigStubImpl implements IMiuiCarrierConfig{
    /**
     * Set by loadMiuiCarrierConfig and read by loadMiuiDefaultImsConfig to open assets, so include
     * filters need that method to have run first on this instance.
     */
    private Context mContext = null;
    /**
     * Bundle staged by include filters; each merge step puts it into configs ahead of the parsed
     * file, then sets it back to null so it is applied only once.
     */
    private PersistableBundle mDefaultPb;
    /**
     * Maps a persist.sys.cota.carrier value to a region string that the cust_region filter also
     * accepts.
     */
    private static final Map<String, String> mCotaCarrierToCustRegionMap = new HashMap<>();
    static {
        mCotaCarrierToCustRegionMap.put("OR", "fr_orange");
        mCotaCarrierToCustRegionMap.put("VF", "es_vodafone");
        mCotaCarrierToCustRegionMap.put("SF", "fr_sfr");
    }

    /**
     * Treats attrValue as a comma-separated list and returns true when any trimmed entry equals
     * currentValue, ignoring case; an empty attrValue or currentValue yields false, so an unset
     * property never matches.
     */
    public boolean isAttributeContainsValue(String attrValue, String currentValue, boolean result) {
        if (TextUtils.isEmpty(attrValue)||TextUtils.isEmpty(currentValue)) {
            return false;
        }
        // Example: "a, B" checked against "b" splits into "a" and " B", and the trimmed "B"
        // matches; "," alone splits into an empty array and returns false.
        String[] split = attrValue.split(",");
        if (split==null || split.length == 0){
            return false;
        }
        for (String value : split) {
            if (value!=null&&currentValue.equalsIgnoreCase(value.trim())){
                return true;
            }
        }
        return false;
    }

    public MiuiCarrierConfigStubImpl() {
    }

    /**
     * Chooses one source per file: the apex copies when supportApexCarrierConfig is true.
     * Otherwise, for each of vendor_miui and vendor_device, it uses the /opconfig file if
     * isOpconfigFileExist allows it, or else the bundled XML resource. Values merged later
     * overwrite earlier ones on the same key, so vendor_device wins over vendor_miui.
     */
    @Override
    public void loadMiuiCarrierConfig(Context context, PersistableBundle configs,
        CarrierIdentifier id, String privatePath) {
        mContext = context;
        if (supportApexCarrierConfig()) {
            loadApexMiuiCarrierConfig(context, configs, id, privatePath);
        } else {
            if (isOpconfigFileExist("/opconfig/common/carrierconfig/vendor_miui.xml")) {
                loadCarrierConfigFromXml("/opconfig/common/carrierconfig/vendor_miui.xml", configs,
                                          id, privatePath);
            } else {
                XmlResourceParser vendor_miui = context.getResources().getXml(R.xml.vendor_miui);
                try {
                    PersistableBundle config = DefaultCarrierConfigService.readConfigFromXml(
                        vendor_miui, id, privatePath);
                    // Staged include values go in first and the file's own values after, so the
                    // file overrides them on shared keys; clearing mDefaultPb keeps them from
                    // being applied again. A read failure leaves configs unchanged and keeps
                    // anything staged.
                    if (mDefaultPb != null) {
                        configs.putAll(mDefaultPb);
                        mDefaultPb = null;
                    }
                    configs.putAll(config);
                } catch (IOException | XmlPullParserException e) {
                    Log.e("MiuiCarrierConfigStubImpl", "Load vendor_miui exception=" + e.toString());
                } finally {
                    vendor_miui.close();
                }
            }
            if (isOpconfigFileExist("/opconfig/common/carrierconfig/vendor_device.xml")) {
                loadCarrierConfigFromXml("/opconfig/common/carrierconfig/vendor_device.xml",
                                          configs, id, privatePath);
            } else {
                XmlResourceParser vendor_device =
                        context.getResources().getXml(R.xml.vendor_device);
                try {
                    PersistableBundle config = DefaultCarrierConfigService.readConfigFromXml(
                        vendor_device, id, privatePath);
                    if (mDefaultPb != null) {
                        configs.putAll(mDefaultPb);
                        mDefaultPb = null;
                    }
                    configs.putAll(config);
                } catch (IOException | XmlPullParserException e) {
                    Log.e("MiuiCarrierConfigStubImpl", "Load vendor_device exception="
                            + e.toString());
                } finally {
                    vendor_device.close();
                }
            }
        }
    }

    /**
     * Reads ro.miui.carrier.apex; an unset property counts as false.
     */
    public boolean supportApexCarrierConfig() {
        return SystemProperties.getBoolean("ro.miui.carrier.apex", false);
    }

    /**
     * Loads vendor_miui and then vendor_device from the apex path; if vendor_miui fails to load,
     * vendor_device is not tried at all.
     */
    public void loadApexMiuiCarrierConfig(Context context, PersistableBundle configs,
        CarrierIdentifier id, String privatePath) {
        if (!loadCarrierConfigFromXml("/apex/com.miui.opconfig/etc/carrierconfig/vendor_miui.xml",
                configs, id, privatePath)) {
            Log.e("MiuiCarrierConfigStubImpl", "Load vendor_miui failed");
            return;
        }
        if (!loadCarrierConfigFromXml("/apex/com.miui.opconfig/etc/carrierconfig/vendor_device.xml",
                configs, id, privatePath)) {
            Log.e("MiuiCarrierConfigStubImpl", "Load vendor_device failed");
            return;
        }
    }

    /**
     * Parses a file from disk and merges it into configs, returning true only when both steps
     * finish. A missing file, a parse error or any other exception is logged and yields false with
     * configs untouched. Errors while closing are dropped, so they cannot change the result.
     */
    private boolean loadCarrierConfigFromXml(String configFile, PersistableBundle configs,
                                             CarrierIdentifier id, String privatePath) {
        FileReader fileReader = null;
        try {
            File file = new File(configFile);
            fileReader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fileReader);
            PersistableBundle config =
                    DefaultCarrierConfigService.readConfigFromXml(parser, id, privatePath);
            if (mDefaultPb != null) {
                configs.putAll(mDefaultPb);
                mDefaultPb = null;
            }
            configs.putAll(config);
            return true;
        } catch (FileNotFoundException e) {
            Log.e("MiuiCarrierConfigStubImpl", "Path is not found exception=" + e.toString());
        } catch (IOException | XmlPullParserException e) {
            Log.e("MiuiCarrierConfigStubImpl", "Load carrier config exception=" + e.toString());
        } catch (Exception e) {
            Log.e("MiuiCarrierConfigStubImpl", "Exception=" + e.toString());
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ioe) {
                }
            }
        }
        return false;
    }

    /**
     * Handles the filter names sdk, cust_region, build_region and nr_support_mode. Each ANDs its
     * own test into newResult, and any other name returns false, so an unknown attribute fails the
     * element.
     */
    public boolean checkMiuiFilters(boolean newResult, String attr, String value) {
        switch (attr) {
            case "sdk":
                if (newResult) {
                    try {
                        // Passes when the running SDK level is at least value: "30" gives false on
                        // level 29 and stays true on level 30 or higher. A non-numeric value fails
                        // only when newResult was still true, since the parse is skipped
                        // otherwise.
                        if (Build.VERSION.SDK_INT < Integer.parseInt(value)) {
                            newResult = false;
                        }
                    } catch (NumberFormatException e) {
                        Log.e("MiuiCarrierConfigStubImpl", "sdk is not an integer value: " + value);
                        return false;
                    }
                }
                break;
            case "cust_region": {
                String custRegion = SystemProperties.get("ro.miui.customized.region", "");
                String cotaCarrier = SystemProperties.get("persist.sys.cota.carrier", "");
                // A carrier code missing from the map gives null, and equalsIgnoreCase(null) is
                // false, so only custRegion can then match.
                String cotaCarrierMapVal =
                        (mCotaCarrierToCustRegionMap != null)
                                ? mCotaCarrierToCustRegionMap.get(cotaCarrier)
                                : "";
                newResult =
                        newResult
                            && (value.equalsIgnoreCase(custRegion)
                                    || value.equalsIgnoreCase(cotaCarrierMapVal));
                Log.i("MiuiCarrierConfigStubImpl", "checkMiuiFilters custRegion : " + custRegion
                        + " , cotaCarrier : " + cotaCarrier + " , cotaCarrierMapVal : "
                        + cotaCarrierMapVal + " newResult:" + newResult + " value:" + value);
                break;
            }
            case "build_region":
                // Exact, case-insensitive match against ro.miui.build.region; an unset property
                // reads as the empty string.
                newResult = newResult && value.equalsIgnoreCase(
                        SystemProperties.get("ro.miui.build.region", "")
                );
                break;
            case "nr_support_mode": {
                boolean isFiveGSupported = isFiveGCapable();
                // All three must hold: a value of "0" fails even on a 5G-capable device, and a
                // positive number passes only when isFiveGCapable reports true.
                newResult = isFiveGSupported && newResult && Integer.parseInt(value) > 0;
                Log.i("MiuiCarrierConfigStubImpl", "checkMiuiFilters isFiveGSupported: "
                        + isFiveGSupported + " newResult:" + newResult + " value:" + value);
                break;
            }
            default:
                return false;
        }
        return newResult;
    }
    /**
     * Returns true only when every attribute of the parser's current element matches. Each case
     * ANDs into result, so once it is false the later tests are skipped by short-circuit. With a
     * null id, mcc, mnc and gid1 are not checked, and gid2, spn, imsi and cid pass.
     */
    @Override
    public boolean checkMiuiFilters(XmlPullParser parser, CarrierIdentifier id,
        String privatePath, Object... args) {
        boolean result = true;
        String include = null;
        // Read once per element rather than once per attribute.
        final String vendorSku = SystemProperties.get("ro.boot.product.vendor.sku", "");
        final String hardwareSku = SystemProperties.get ("ro.boot.product.hardware.sku", "");
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            switch (attrName) {
            case "mcc":
                if (id != null) {
                    String currentMccStr = id.getMcc();
                    // A single value is compared as a number so leading zeros do not matter: "001"
                    // and "01" both become "1". A value that is not a number is kept as written.
                    if (!attrValue.contains(",")) {
                        try {
                            attrValue = "" + Integer.parseInt(attrValue.trim());
                        } catch (NumberFormatException ex) {
                            Log.e("MiuiCarrierConfigStubImpl", "checkFilters mccValue", ex);
                        }
                        try {
                            currentMccStr = "" + Integer.parseInt(currentMccStr.trim());
                        } catch (NumberFormatException ignored) {}
                    }
                    result = result && attrValue.equals(currentMccStr);
                }
                break;
            case "mnc":
                if (id != null) {
                    String currentMncStr = id.getMnc();
                    if (!attrValue.contains(",")) {
                        try {
                            attrValue = "" + Integer.parseInt(attrValue.trim());
                        } catch (NumberFormatException ex) {
                            Log.e("MiuiCarrierConfigStubImpl", "checkFilters mncValue", ex);
                        }
                        try {
                            currentMncStr = "" + Integer.parseInt(currentMncStr.trim());
                        } catch (NumberFormatException ignored) {}
                    }
                    // mnc accepts a comma-separated list checked entry by entry. List entries are
                    // not normalized as numbers, so "01, 02" matches an mnc of "01" but not "1".
                    result = result && isAttributeContainsValue(attrValue, currentMncStr, result);
                }
                break;
            case "gid1":
                if (id != null) {
                    int len = attrValue.length();
                    String gid1 = id.getGid1();
                    // gid1 is a case-insensitive prefix test: value "ab" matches a gid1 of "ABCD",
                    // while a null or shorter gid1 fails.
                    result = result && gid1 != null && gid1.length() >= len
                                    && attrValue.equalsIgnoreCase(gid1.substring(0, len));
                    Log.i("MiuiCarrierConfigStubImpl", "checkFilters gid1: " + gid1
                            + " value:" + attrValue + " result:" + result);
                }
                break;
            case "gid2":
                // gid2 must match in full, ignoring case.
                result = result &&
                    (id == null || attrValue.equalsIgnoreCase(id.getGid2()));
                break;
            case "spn":
                result = result &&
                        (id == null || DefaultCarrierConfigService.matchOnSP(attrValue, id));
                Log.i("MiuiCarrierConfigStubImpl", "checkFilters spn result:" + result);
                break;
            case "imsi":
                result = result &&
                        (id == null || DefaultCarrierConfigService.matchOnImsi(attrValue, id));
                Log.i("MiuiCarrierConfigStubImpl", "checkFilters imsi result:" + result);
                break;
            case "device":
                // device, vendorSku and hardwareSku take comma-separated lists; an empty system
                // property never matches.
                result = result && isAttributeContainsValue(attrValue, Build.DEVICE, result);
                break;
            case "vendorSku":
                result = result && isAttributeContainsValue(attrValue, vendorSku, result);
                break;
            case "hardwareSku":
                result = result && isAttributeContainsValue(attrValue, hardwareSku, result);
                break;
            case "iccid":
                // iccid filter is ignored.
                break;
            case "cid":
                // The number matches when it equals either the carrier id or the specific carrier
                // id.
                result = result && (id == null ||
                                    Integer.parseInt(attrValue) == id.getCarrierId() ||
                                    Integer.parseInt(attrValue) == id.getSpecificCarrierId());
                break;
            case "name":
                // name filter is ignored.
                break;
            case "sku":
                // sku is compared, ignoring case, with the privatePath passed in by the caller.
                result = result && attrValue.equalsIgnoreCase(privatePath);
                break;
            case "include":
                // Checked after the other attributes, so it is staged only for a matching element.
                include = attrValue;
                break;
            default:
                Log.e("MiuiCarrierConfigStubImpl", "Unknown attribute " + attrName + "=" + attrValue);
                // Unknown names go to the MIUI handler.
                result = checkMiuiFilters(result, attrName, attrValue, id, privatePath);
                break;
            }
        }
        // If the included asset fails to load, the element fails too.
        if (include != null) {
            result = checkMiuiFilters(result, "include", include, id, privatePath);
        }
        return result;
    }

    /**
     * Opens configFile from the app's assets with a namespace-aware UTF-8 parser and parses it
     * through readConfigFromXml. An I/O or parse error returns null, which the include handler
     * treats as a failed match.
     */
    private PersistableBundle loadMiuiDefaultImsConfig(String configFile, CarrierIdentifier id,
                                                       String privatePath) {
        Log.i("MiuiCarrierConfigStubImpl", "loadMiuiDefaultImsConfig");
        InputStream input = null;
        XmlPullParserFactory parserFactory;
        XmlPullParser parser;
        PersistableBundle config;
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
            // mContext is set only in loadMiuiCarrierConfig, so this needs that call to have
            // happened first on this instance.
            input = mContext.getAssets().open(configFile);
            parser.setInput(input, "UTF-8");
            config = DefaultCarrierConfigService.readConfigFromXml(parser, id, privatePath);
        } catch (IOException | XmlPullParserException e) {
            Log.e("MiuiCarrierConfigStubImpl", "Load  defaultIMSConfig exception=" + e.toString());
            config = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                }
            }
        }
        return config;
    }

    /**
     * An "include" value names an asset file. Its bundle is staged into mDefaultPb, and a later
     * include overrides earlier ones on the same key. A false incoming result stays false and
     * stages nothing; else the result is true when the file loaded and false otherwise. Other
     * names go to the three-argument check.
     */
    public boolean checkMiuiFilters(boolean result, String attrName, String attrValue,
                                    CarrierIdentifier id, String privatePath) {
        if (TextUtils.equals(attrName, "include")) {
            if (!result) {
                return false;
            }
            PersistableBundle config = loadMiuiDefaultImsConfig(attrValue, id, privatePath);
            if (config != null) {
                // The first staged bundle becomes the accumulator, and later includes write into
                // it.
                if (mDefaultPb != null) {
                    mDefaultPb.putAll(config);
                } else {
                    mDefaultPb = config;
                }
                return true;
            }
            return false;
        }
        return checkMiuiFilters(result, attrName, attrValue);
    }

    /**
     * Calls the static getDefault and then isFiveGCapable on that class by reflection; any
     * failure, such as the class being absent, yields false.
     */
    private boolean isFiveGCapable() {
        boolean isFiveGCapable = false;
        try {
            Class<?> telephonyManager =
                    Class.forName("miui.telephony.TelephonyManager");
            @SuppressLint("DiscouragedPrivateApi") Method getDefault =
                    telephonyManager.getDeclaredMethod("getDefault");
            getDefault.setAccessible(true);
            Object telephonyManagerInstance = getDefault.invoke(null);
            @SuppressLint("DiscouragedPrivateApi") Method isFiveGCapableMethod =
                    telephonyManager.getDeclaredMethod("isFiveGCapable");
            isFiveGCapableMethod.setAccessible(true);
            isFiveGCapable =
                    (Boolean) isFiveGCapableMethod.invoke(telephonyManagerInstance);
        } catch (Exception e) {
            e.printStackTrace();
            isFiveGCapable = false;
        }
        return isFiveGCapable;
    }

    /**
     * Uses the same reflective pattern as isFiveGCapable for isCotaOpconfigUsed and logs the
     * outcome; any failure yields false.
     */
    private boolean isCotaOpconfigUsed() {
        boolean isCotaOpconfigUsed = false;
        try {
            Class<?> telephonyManager =
                    Class.forName("miui.telephony.TelephonyManager");
            @SuppressLint("DiscouragedPrivateApi") Method getDefault =
                    telephonyManager.getDeclaredMethod("getDefault");
            getDefault.setAccessible(true);
            Object telephonyManagerInstance = getDefault.invoke(null);
            @SuppressLint("DiscouragedPrivateApi") Method isCotaOpconfigUsedMethod =
                    telephonyManager.getDeclaredMethod("isCotaOpconfigUsed");
            isCotaOpconfigUsedMethod.setAccessible(true);
            isCotaOpconfigUsed =
                    (Boolean) isCotaOpconfigUsedMethod.invoke(telephonyManagerInstance);
        } catch (Exception e) {
            e.printStackTrace();
            isCotaOpconfigUsed = false;
        }
        Log.i("MiuiCarrierConfigStubImpl", "isCotaOpconfigUsed=" + isCotaOpconfigUsed);
        return isCotaOpconfigUsed;
    }

    /**
     * Reports a file under /opconfig only when that mode is in use, so the bundled resources are
     * used otherwise even if the file exists.
     */
    private boolean isOpconfigFileExist(String path) {
        if (!isCotaOpconfigUsed()) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }
}
