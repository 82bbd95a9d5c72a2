/*
 * Operations a carrier-config extension supplies: merging extra values into a bundle, and testing
 * an XML element's filter attributes against a carrier.
 */
package com.android.carrierconfig;

import android.content.Context;
import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import org.xmlpull.v1.XmlPullParser;

public interface IMiuiCarrierConfig {
    public void loadMiuiCarrierConfig(Context context, PersistableBundle configs, CarrierIdentifier id, String privatePath);
    public boolean checkMiuiFilters(XmlPullParser parser, CarrierIdentifier id, String privatePath, Object... args);
}
