package com.android.carrierconfig;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.service.carrier.CarrierService;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The carrier config service that the phone binds. It answers a SIM with the Miui layers, then
 * the Oplus layers merged over them.
 */
public class DefaultCarrierConfigService extends CarrierService {

    @Override
    public PersistableBundle onLoadConfig(CarrierIdentifier id) {
        Log.d("DefaultCarrierConfigService", "onLoadConfig");
        String sku = getResources().getString(R.string.sku_filter);
        PersistableBundle config = new PersistableBundle();
        MiuiCarrierConfigStub.loadMiuiCarrierConfig(this, config, id, sku);
        config.putAll(new OplusCarrierConfigService().onLoadConfig(this, id));
        return config;
    }

    /**
     * Merges every carrier_config element of the document whose filters pass, later elements
     * overriding earlier keys. A null parser gives an empty bundle.
     */
    static PersistableBundle readConfigFromXml(XmlPullParser parser, CarrierIdentifier id,
            String sku) throws IOException, XmlPullParserException {
        PersistableBundle config = new PersistableBundle();
        if (parser == null) {
            return config;
        }
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "carrier_config".equals(parser.getName())
                    && checkFilters(parser, id, sku)) {
                PersistableBundle bundle = PersistableBundle.restoreFromXml(parser);
                if (id == null || checkMccMncMatch(bundle, id)) {
                    config.putAll(bundle);
                }
            }
        }
        return config;
    }

    /**
     * A mccmnc list decides; else a mcc list; with neither, the element applies.
     */
    private static boolean checkMccMncMatch(PersistableBundle bundle, CarrierIdentifier id) {
        if (bundle.getStringArray("mccmnc") != null) {
            return OplusCarrierConfigService.oemCheckMccmncMatch(bundle, id);
        }
        return bundle.getStringArray("mcc") == null
                || OplusCarrierConfigService.oemCheckMccMatch(bundle, id);
    }

    /**
     * Every attribute must pass. The SIM attributes pass when id is null. Any other attribute
     * passes on an Oplus rule or when the Miui check of the whole element passes.
     */
    private static boolean checkFilters(XmlPullParser parser, CarrierIdentifier id, String sku) {
        Boolean miuiMatch = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            boolean match;
            switch (name) {
                case "mcc":
                    match = id == null || value.equals(id.getMcc());
                    break;
                case "mnc":
                    match = id == null || value.equals(id.getMnc());
                    break;
                case "gid1":
                    match = id == null || OplusCarrierConfigService.oemCheckGid1Match(value, id);
                    break;
                case "gid2":
                    match = id == null || value.equalsIgnoreCase(id.getGid2());
                    break;
                case "imsi":
                    match = id == null
                            || OplusCarrierConfigService.oemCheckImsiMatch(id.getImsi(), value);
                    break;
                case "spn":
                    match = id == null || matchOnSP(value, id);
                    break;
                case "cid":
                    match = id == null || Integer.parseInt(value) == id.getCarrierId()
                            || Integer.parseInt(value) == id.getSpecificCarrierId();
                    break;
                case "sku":
                    match = value.equalsIgnoreCase(sku);
                    break;
                default:
                    if (OplusCarrierConfigService.oemCheckFilters(name, value)) {
                        match = true;
                        break;
                    }
                    // The Miui check covers the whole element, so it runs once for it.
                    if (miuiMatch == null) {
                        miuiMatch = MiuiCarrierConfigStub.checkMiuiFilters(parser, id, sku);
                    }
                    match = miuiMatch;
                    break;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    static boolean matchOnImsi(String prefixRegex, CarrierIdentifier id) {
        String imsi = id.getImsi();
        if (imsi != null) {
            // matches() must cover the whole IMSI, so a prefix pattern needs a trailing ".*".
            return Pattern.compile(prefixRegex, Pattern.CASE_INSENSITIVE).matcher(imsi).matches();
        }
        return false;
    }

    static boolean matchOnSP(String spRegex, CarrierIdentifier id) {
        String sp = id.getSpn();
        // The literal value "null" selects SIMs whose SPN is absent or empty.
        if ("null".equalsIgnoreCase(spRegex)) {
            return TextUtils.isEmpty(sp);
        }
        if (sp != null) {
            // The SPN pattern must also match the entire SPN, ignoring case. An absent SPN never
            // matches a real pattern.
            return Pattern.compile(spRegex, Pattern.CASE_INSENSITIVE).matcher(sp).matches();
        }
        return false;
    }
}
