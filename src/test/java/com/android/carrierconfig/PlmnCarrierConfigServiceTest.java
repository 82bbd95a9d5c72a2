package com.android.carrierconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlmnCarrierConfigServiceTest {
    @Test
    public void onLoadConfig_returnsTheEntriesThatMatchTheSim() {
        PlmnCarrierConfigService service =
                Robolectric.buildService(PlmnCarrierConfigService.class).create().get();

        PersistableBundle config = service.onLoadConfig(
                new CarrierIdentifier("310", "260", null, null, null, null));

        assertEquals("310260", config.getString("plmn_mccmnc"));
        assertEquals("any", config.getString("plmn_any"));
        assertFalse(config.containsKey("plmn_mcc"));
        assertFalse(config.containsKey("plmn_gid1"));
    }
}
