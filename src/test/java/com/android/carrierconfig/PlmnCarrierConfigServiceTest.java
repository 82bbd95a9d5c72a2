/*
 * Checks that PlmnCarrierConfigService returns for SIM 310 260 only the asset entries the SIM
 * matches: the mccmnc entry, the entry for any SIM and both numbered asset entries, but not the
 * mcc or gid1 entries.
 */
package com.android.carrierconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlmnCarrierConfigServiceTest {
    @Test
    public void onLoadConfig_returnsTheEntriesThatMatchTheSim() throws Exception {
        PlmnCarrierConfigService service =
                Robolectric.buildService(PlmnCarrierConfigService.class).create().get();
        // The overlay APK's path can't exist here: the test assets stand in for its assets.
        Field assets = PlmnCarrierConfigService.class.getDeclaredField("mAssetManager");
        // mAssetManager is private, so it needs setAccessible, and it must be set before
        // onLoadConfig runs.
        assets.setAccessible(true);
        assets.set(service, service.getAssets());

        // The SIM carries only mcc and mnc, and its other fields are null.
        PersistableBundle config = service.onLoadConfig(
                new CarrierIdentifier("310", "260", null, null, null, null));

        assertEquals("310260", config.getString("plmn_mccmnc"));
        assertEquals("any", config.getString("plmn_any"));
        assertEquals("1", config.getString("plmn_asset_1"));
        assertEquals("2", config.getString("plmn_asset_2"));
        assertFalse(config.containsKey("plmn_mcc"));
        assertFalse(config.containsKey("plmn_gid1"));
    }
}
