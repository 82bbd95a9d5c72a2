/*
 * Builds the carrier config bundle for one CarrierIdentifier by merging XML sources in a fixed
 * order, where each later putAll overwrites keys set earlier. The order is the common and
 * carriername resources, then one asset file from an overlay APK chosen by carrier id or by
 * MCC+MNC, then the platform, vendor, region and carrier resources, and last rus.xml from the
 * files directory when its version is newer. Parsing and SKU filtering are left to
 * DefaultCarrierConfigService.readConfigFromXml. The static oemCheck helpers decide whether filter
 * attributes, IMSI, GID1, MCC+MNC and MCC conditions match the device and SIM.
 */
package com.android.carrierconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.service.carrier.CarrierIdentifier;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OplusCarrierConfigService {
    /**
     * Asset names take the form prefix + carrier id + "_" + rest. The underscore keeps id 12 from
     * matching files for id 123.
     */
    private final String OPLUS_CARRIER_ID_PREFIX = "oplus_carrier_config_carrierid_";
    /**
     * Completed as prefix + MCC + MNC + ".xml" for the fallback lookup.
     */
    private final String OPLUS_MCCMNC_PREFIX = "oplus_carrier_config_mccmnc_";
    /**
     * The APK whose assets are listed and opened in the asset stage of onLoadConfig.
     */
    private final String RES_PLUGIN = "/system/product/overlay/OplusCarrierConfig.apk";

    private Context mAppContext;
    private String mSku;
    private AssetManager mAssetManager;
    private XmlPullParserFactory mFactory;

    public OplusCarrierConfigService() {
        // If any step throws, the trace is printed and the fields not yet set stay null. For
        // example, mSku remains null when only the sku_filter lookup fails.
        try {
            Log.e("OplusCarrierConfigService", "OplusCarrierConfigService");
            mAppContext = ActivityThread.currentApplication().getApplicationContext();
            mAssetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.invoke(mAssetManager, RES_PLUGIN);
            mSku = mAppContext.getResources().getString(R.string.sku_filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context returns an empty bundle. Otherwise a source that fails to parse is logged and
     * skipped, and the remaining sources still merge.
     */
    public PersistableBundle onLoadConfig(Context context, CarrierIdentifier id) {
        PersistableBundle retConfigBundle = new PersistableBundle();
        if (context == null) {
            return retConfigBundle;
        }
        //Read common configuration
        XmlResourceParser parser = context.getResources().getXml(R.xml.vendor_oplus_common);
        PersistableBundle altConfig;
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e) {
            Log.e("OplusCarrierConfigService", e.toString());
        } catch (XmlPullParserException e) {
            Log.e("OplusCarrierConfigService", e.toString());
        } finally {
            // Closing in finally releases the resource parser even when reading throws.
            parser.close();
        }

        //Read carriername configuration
        parser = context.getResources().getXml(R.xml.vendor_oplus_carriername);
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e2) {
            Log.e("OplusCarrierConfigService", e2.toString());
        } catch (XmlPullParserException e3) {
            Log.e("OplusCarrierConfigService", e3.toString());
        } finally {
            parser.close();
        }
        //Read system configuration
        try {
            // The factory is created once and shared. The lock stops two concurrent calls from
            // each creating one.
            synchronized (this) {
                if (mFactory == null) {
                    mFactory = XmlPullParserFactory.newInstance();
                }
            }
            // One parser is reused for every asset, because setInput restarts it on each new
            // stream.
            XmlPullParser xmlPullParser = mFactory.newPullParser();
            boolean hit = false;
            boolean carrierhit = false;
            boolean subcarrierhit = false;
            // With carrier id -1 this whole block is skipped, all three flags stay false, and only
            // the MCC+MNC fallback below can apply.
            if (id.getCarrierId() != -1) {
                PersistableBundle displayName = new PersistableBundle();
                PersistableBundle subdisplayName = new PersistableBundle();
                PersistableBundle mccmnc = new PersistableBundle();
                TelephonyManager tm = context.getSystemService(TelephonyManager.class);
                // A second carrier id is derived from the concatenated codes. For example, MCC
                // "310" and MNC "260" are looked up as "310260".
                int carrierid = tm.getCarrierIdFromMccMnc(id.getMcc() + id.getMnc());
                String[] assetFiles = this.mAssetManager.list("");
                for (String file : assetFiles) {
                    // A specific-carrier-id file ends the scan at once. The carrier-id and
                    // derived-id branches keep scanning, so the last matching file of each kind
                    // replaces earlier ones.
                    if (file.startsWith(OPLUS_CARRIER_ID_PREFIX + id.getSpecificCarrierId()+"_")) {
                        try (InputStream input = this.mAssetManager.open(file)) {
                            xmlPullParser.setInput(input, "utf-8");
                            subdisplayName = DefaultCarrierConfigService.readConfigFromXml(xmlPullParser, id, mSku);
                        }
                        subcarrierhit = true;
                        break;
                    } else if (file.startsWith(OPLUS_CARRIER_ID_PREFIX + id.getCarrierId()+"_")) {
                        try (InputStream input = this.mAssetManager.open(file)) {
                            xmlPullParser.setInput(input, "utf-8");
                            displayName = DefaultCarrierConfigService.readConfigFromXml(xmlPullParser, id, mSku);
                        }
                        carrierhit = true;
                    } else if (file.startsWith(OPLUS_CARRIER_ID_PREFIX + carrierid+"_")) {
                        try (InputStream input = this.mAssetManager.open(file)) {
                            xmlPullParser.setInput(input, "utf-8");
                            mccmnc = DefaultCarrierConfigService.readConfigFromXml(xmlPullParser, id, mSku);
                        }
                        hit = true;
                    }
                }

                // Only one of the three results is merged, by priority: specific carrier id, then
                // carrier id, then the id derived from MCC+MNC.
                if(!subdisplayName.isEmpty()) {
                    retConfigBundle.putAll(subdisplayName);
                } else if (!displayName.isEmpty()) {
                    retConfigBundle.putAll(displayName);
                } else if (!mccmnc.isEmpty()) {
                    retConfigBundle.putAll(mccmnc);
                }
            }
            // The flags are set when a file matches even if it parses to an empty bundle. Such a
            // file still blocks this fallback.
            if (!carrierhit && !subcarrierhit && (!hit)) {
                try (InputStream input = this.mAssetManager.open(OPLUS_MCCMNC_PREFIX + id.getMcc() + id.getMnc()+".xml")) {
                    xmlPullParser.setInput(input, "utf-8");
                    PersistableBundle mccmnc = DefaultCarrierConfigService.readConfigFromXml(xmlPullParser, id, mSku);
                    if (!mccmnc.isEmpty()) {
                        retConfigBundle.putAll(mccmnc);
                    }
                } catch (FileNotFoundException e4) {
                    e4.printStackTrace();
                }
            }
        } catch (IOException e2) {
            Log.e("OplusCarrierConfigService", "OplusCarrierConfig Load config exception.");
            e2.printStackTrace();
        } catch (XmlPullParserException e32) {
            Log.e("OplusCarrierConfigService", "OplusCarrierConfig Load config exception.");
            e32.printStackTrace();
        }
        //Read platform configuration
        parser = context.getResources().getXml(R.xml.vendor_oplus_platform);
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e22) {
            Log.e("OplusCarrierConfigService", e22.toString());
        } catch (XmlPullParserException e322) {
            Log.e("OplusCarrierConfigService", e322.toString());
        } finally {
            parser.close();
        }

        //Read vendor configuration
        parser = context.getResources().getXml(R.xml.vendor_oplus);
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e222) {
            Log.e("OplusCarrierConfigService", e222.toString());
        } catch (XmlPullParserException e3222) {
            Log.e("OplusCarrierConfigService", e3222.toString());
        } finally {
            parser.close();
        }

        //Read Region configuration
        parser = context.getResources().getXml(R.xml.vendor_oplus_region);
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e2222) {
            Log.e("OplusCarrierConfigService", e2222.toString());
        } catch (XmlPullParserException e32222) {
            Log.e("OplusCarrierConfigService", e32222.toString());
        } finally {
            parser.close();
        }

        //Read carrier configuration
        parser = context.getResources().getXml(R.xml.vendor_oplus_carrier);
        try {
            altConfig = DefaultCarrierConfigService.readConfigFromXml(parser, id, mSku);
            retConfigBundle.putAll(altConfig);
        } catch (IOException e22222) {
            Log.e("OplusCarrierConfigService", e22222.toString());
        } catch (XmlPullParserException e322222) {
            Log.e("OplusCarrierConfigService", e322222.toString());
        } finally {
            parser.close();
        }

        //Read RUS configuration
        FileInputStream inputStream = null;
        try {
            // A missing file throws FileNotFoundException, which the generic catch below logs. The
            // bundle built so far is still returned.
            File rusFile = new File(context.getFilesDir(),"rus.xml");
            inputStream = new FileInputStream(rusFile);
            XmlPullParserFactory factory;
            synchronized (this) {
                // This creates a fresh factory on each call rather than reusing mFactory.
                factory = XmlPullParserFactory.newInstance();
            }

            XmlPullParser  xmlParser = factory.newPullParser();
            xmlParser.setInput(inputStream, "utf-8");
            PersistableBundle rusConf = DefaultCarrierConfigService.readConfigFromXml(xmlParser, id, mSku);
            // The defaults differ, so an RUS file without oplus_version (read as 0) never merges.
            // If the layers carry no version, the RUS file needs at least 2. Existing 3 with RUS 4
            // merges; RUS 3 is ignored.
            int lastConfigVersion   = retConfigBundle.getInt("oplus_version",1);
            int currentConfigVersion = rusConf.getInt("oplus_version",0);
            // The RUS file only wins when it carries a newer version
            if(currentConfigVersion > lastConfigVersion){
                retConfigBundle.putAll(rusConf);
            }
        } catch (XmlPullParserException e3333) {
            Log.e("OplusCarrierConfigService", e3333.toString());
        } catch (Exception ex) {
            Log.e("OplusCarrierConfigService", ex.toString());
        } finally {
            try {
                // Errors from closing are ignored, so they never change the returned bundle.
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e2) { }
        }

        return retConfigBundle;
    }

    static boolean oemCheckFilters(String attrName, String filterStr) {
        // Four attribute names always match. Unknown names never match.
        boolean match=false;
        switch (attrName){
            case "oplus5gSupportRegion":
            case "operator":
            case "oplus5gPrefDefault":
            case "oplus4gPrefDefault":
                match = true;
                break;
            case "oplusOperator":
                String operator = SystemProperties.get("ro.oplus.radio.config_for_opeartor");
                // Operator case: && binds tighter than ||. A filter of "null" matches when the
                // property is empty, and any other filter must equal the property, ignoring case.
                if ("null".equalsIgnoreCase(filterStr) && TextUtils.isEmpty(operator) || filterStr.equalsIgnoreCase(operator)) {
                    match = true;
                }
                Log.d("OplusCarrierConfigService", "match operator: result " + match);
                return match;
            case "oplusRegion":
                String regionmark = SystemProperties.get("ro.vendor.oplus.regionmark", "--");
                // The filter must contain the region mark followed by "-". The property defaults
                // to "--" when unset, so the filter then needs "---".
                if(!TextUtils.isEmpty(filterStr) && filterStr.indexOf(regionmark+"-")!=-1) {
                    match = true;
                }
                break;
            case "oplus5gNotSupport":
                String support = SystemProperties.get("ro.vendor.oplus.radio.5gSupport", "-1");
                Log.d("OplusCarrierConfigService", "support" + support);
                // Matches only when the property is exactly "0". The "-1" default means an unset
                // property never matches.
                if ("0".equalsIgnoreCase(support)) {
                    match = true;
                }
                break;
            default:
                match = false;
        }
        return match;
    }

    /**
     * configImsi is used as a case-insensitive regex anchored at the start, so it works as a
     * prefix. For example, "31026" matches "310260123456". Regex metacharacters in it keep their
     * meaning. An empty configImsi or a null simImsi gives false.
     */
    static boolean oemCheckImsiMatch(String simImsi, String configImsi) {
        boolean match = false;
        if (!TextUtils.isEmpty(configImsi) && simImsi != null) {

            Pattern pattern = Pattern.compile("^" + configImsi, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(simImsi);
            match = matcher.find();
        }
        Log.d("OplusCarrierConfigService", "isImsiMatch = " + match);
        return match;
    }

    /**
     * A config value of "null" matches only a SIM with no GID1. Otherwise the value is a comma
     * list of prefixes, so "AB,CD" matches GID1 "CD01". A null SIM GID1 then never matches.
     */
    static boolean oemCheckGid1Match(String carrierGID1, CarrierIdentifier id) {
        String gid1 = id.getGid1();
        boolean isGidMatch = false;
        if ("null".equalsIgnoreCase(carrierGID1)) {
            if (TextUtils.isEmpty(gid1)) {
                isGidMatch = true;
            }
        } else if (gid1 != null) {
            for (String str : carrierGID1.split(",")) {
                if (gid1.startsWith(str)) {
                    isGidMatch = true;
                    break;
                }
            }
        }
        Log.d("OplusCarrierConfigService", "isGidMatch = " + isGidMatch);
        return isGidMatch;
    }

    /**
     * A config without an "mccmnc" array places no limit and returns true. Otherwise MCC+MNC must
     * equal one entry exactly, for example "310260".
     */
    static boolean oemCheckMccmncMatch(PersistableBundle config, CarrierIdentifier id) {
        String[] mccmncArray = config.getStringArray("mccmnc");
        String mccmncName = id.getMcc() + id.getMnc();
        boolean isMccmncMatch = (mccmncArray == null || (!TextUtils.isEmpty(mccmncName) && Arrays.asList(mccmncArray).contains(mccmncName)));
        Log.d("OplusCarrierConfigService", "isMccmncMatch = " + isMccmncMatch);
        return isMccmncMatch;
    }

    /**
     * Unlike the MCC+MNC check, a missing "mcc" array gives false here.
     */
    static boolean oemCheckMccMatch(PersistableBundle config, CarrierIdentifier id) {
        String[] mccArray = config.getStringArray("mcc");
        String mccName = id.getMcc();
        boolean isMccMatch = mccArray != null && !TextUtils.isEmpty(mccName) && Arrays.asList(mccArray).contains(mccName);
        Log.d("OplusCarrierConfigService", "isMccMatch = " + isMccMatch);
        return isMccMatch;
    }
}
