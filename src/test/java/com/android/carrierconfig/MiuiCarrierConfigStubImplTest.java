/*
 * Tests the Miui filters and loader with a SIM that has only mcc 310 and mnc 260. Device answers
 * come from the static flags of miui.telephony.TelephonyManager and from system properties. Both
 * outlive a single test, so tearDown sets them back. Element reads reuse the read helper of
 * DefaultCarrierConfigServiceTest, and load calls loadMiuiCarrierConfig directly with an empty
 * sku.
 */
package com.android.carrierconfig;

import static com.android.carrierconfig.DefaultCarrierConfigServiceTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import miui.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MiuiCarrierConfigStubImplTest {
    private static final CarrierIdentifier SIM =
            new CarrierIdentifier("310", "260", null, null, null, null);

    @After
    public void tearDown() {
        TelephonyManager.sFiveGCapable = false;
        TelephonyManager.sCotaOpconfigUsed = false;
        ShadowSystemProperties.reset();
    }

    @Test
    public void nrSupportMode_passesOnlyOnA5gCapableDeviceAboveZero() throws Exception {
        // nr_support_mode passes only on a 5G-capable device, and the off case shows it also needs
        // a value above 0.
        String on = "<carrier_config nr_support_mode=\"1\"><int name=\"k\" value=\"1\"/></carrier_config>";
        String off = "<carrier_config nr_support_mode=\"0\"><int name=\"k\" value=\"1\"/></carrier_config>";
        assertFalse(read(on, SIM).containsKey("k"));
        TelephonyManager.sFiveGCapable = true;
        assertTrue(read(on, SIM).containsKey("k"));
        assertFalse(read(off, SIM).containsKey("k"));
    }

    @Test
    public void deviceLayers_packagedWithoutOpconfigFileAndNoneFromAMissingApex() {
        // Even with the opconfig flag set, the miui and device keys are expected, and the loader
        // is expected to log the flag.
        TelephonyManager.sCotaOpconfigUsed = true;
        PersistableBundle configs = load();
        assertEquals("miui", configs.getString("miui_key"));
        assertEquals("device", configs.getString("device_key"));
        assertTrue(ShadowLog.getLogsForTag("MiuiCarrierConfigStubImpl").stream()
                .anyMatch(log -> log.msg.equals("isCotaOpconfigUsed=true")));

        // With this property set to true, the loader is expected to put nothing into the bundle.
        ShadowSystemProperties.override("ro.miui.carrier.apex", "true");
        assertTrue(load().isEmpty());
    }

    @Test
    public void include_failsTheElementWhenMissingOrAnotherFilterFails() throws Exception {
        load();
        assertFalse(read("<carrier_config include=\"missing.xml\"><int name=\"k\" value=\"1\"/>"
                + "</carrier_config>", SIM).containsKey("k"));
        // Clearing the log leaves only what the two reads below write, for the final noneMatch
        // check.
        ShadowLog.clear();
        // device x fails the element in either attribute order, because the first attribute no
        // rule handles runs the Miui check of the whole element once.
        assertFalse(read("<carrier_config device=\"x\" include=\"test_include.xml\">"
                + "<int name=\"k\" value=\"1\"/></carrier_config>", SIM).containsKey("k"));
        assertFalse(read("<carrier_config include=\"test_include.xml\" device=\"x\">"
                + "<int name=\"k\" value=\"1\"/></carrier_config>", SIM).containsKey("k"));
        // Nothing is staged for an element that does not match.
        assertTrue(ShadowLog.getLogsForTag("MiuiCarrierConfigStubImpl").stream()
                .noneMatch(log -> log.msg.equals("loadMiuiDefaultImsConfig")));
    }

    private static PersistableBundle load() {
        PersistableBundle configs = new PersistableBundle();
        MiuiCarrierConfigStub.loadMiuiCarrierConfig(
                RuntimeEnvironment.getApplication(), configs, SIM, "");
        return configs;
    }
}
