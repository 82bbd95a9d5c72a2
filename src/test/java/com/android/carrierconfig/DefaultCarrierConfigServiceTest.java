/*
 * Tests readConfigFromXml and onLoadConfig under Robolectric. Most cases pass carrier_config
 * elements through read, which wraps them in a list root and supplies the device sku SKU1. Each
 * case then checks which keys survive the filters, either for the fixed SIM or for no SIM. The
 * load test first writes rus.xml into the service's files directory and then expects those keys
 * and the Miui layers in one bundle. System property overrides are shared state, so tearDown
 * resets them after each test.
 */
package com.android.carrierconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class DefaultCarrierConfigServiceTest {
    /**
     * The arguments are mcc, mnc, spn, imsi, gid1 and gid2 in that order, so this SIM's mccmnc is
     * 310260, its SPN is Tel One and its gid2 is lower-case cd.
     */
    private static final CarrierIdentifier SIM =
            new CarrierIdentifier("310", "260", "Tel One", "310260123456789", "AB12", "cd");

    @After
    public void tearDown() {
        // Clears the region override that otherAttributes sets, so it cannot reach later tests.
        ShadowSystemProperties.reset();
    }

    @Test
    public void onLoadConfig_mergesMiuiAndOplusLayersForTheSim() throws Exception {
        // Building the service through Robolectric gives it the resources that onLoadConfig reads
        // the sku from, and the files directory that rus.xml is written to.
        DefaultCarrierConfigService service =
                Robolectric.buildService(DefaultCarrierConfigService.class).create().get();
        try (FileWriter writer = new FileWriter(new File(service.getFilesDir(), "rus.xml"))) {
            // Only the mcc 310 element matches the SIM, so rus_key is expected and rus_fr, from
            // the 208 element, is not.
            writer.write("<CarrierConfig>"
                    + "<carrier_config mcc=\"310\"><int name=\"oplus_version\" value=\"2\"/>"
                    + "<string name=\"rus_key\">us</string></carrier_config>"
                    + "<carrier_config mcc=\"208\"><string name=\"rus_fr\">fr</string></carrier_config>"
                    + "</CarrierConfig>");
        }

        PersistableBundle config = service.onLoadConfig(SIM);

        // miui_key and device_key are also what the Miui test gets from calling
        // loadMiuiCarrierConfig alone.
        assertEquals("miui", config.getString("miui_key"));
        assertEquals("include", config.getString("include_key"));
        assertEquals("device", config.getString("device_key"));
        assertEquals("us", config.getString("rus_key"));
        assertFalse(config.containsKey("rus_fr"));
    }

    @Test
    public void simAttributes_passWithoutIdAndMatchTheSim() throws Exception {
        // Trace for SIM: mcc and mnc are equal, gid2 CD equals cd ignoring case, spn tel.* fully
        // matches Tel One ignoring case, and sku1 equals SKU1 ignoring case. With a null id only
        // the sku check runs.
        String element = "<carrier_config mcc=\"310\" mnc=\"260\" gid1=\"xx,AB\" gid2=\"CD\""
                + " imsi=\"310260\" spn=\"tel.*\" sku=\"sku1\"><int name=\"k\" value=\"1\"/>"
                + "</carrier_config>";
        assertTrue(read(element, null).containsKey("k"));
        assertTrue(read(element, SIM).containsKey("k"));
        // Each case below breaks one attribute, and a single failing attribute drops the whole
        // element.
        assertFalse(read(element.replace("imsi=\"310260\"", "imsi=\"311\""), SIM).containsKey("k"));
        // A SIM without an IMSI fails an imsi filter.
        assertFalse(read(element, new CarrierIdentifier("310", "260", "Tel One", null, "AB12", "cd"))
                .containsKey("k"));
        assertFalse(read(element.replace("gid1=\"xx,AB\"", "gid1=\"null\""), SIM).containsKey("k"));
        // tel alone fails because matches() must cover all of Tel One.
        assertFalse(read(element.replace("spn=\"tel.*\"", "spn=\"tel\""), SIM).containsKey("k"));
        // sku is compared with the device's sku even without a SIM.
        assertFalse(read(element.replace("sku1", "sku2"), null).containsKey("k"));
    }

    @Test
    public void otherAttributes_passOnAnOplusOrMiuiRuleOnly() throws Exception {
        // oplusRegion is not a SIM attribute, so it reaches the Oplus rule; the expectations show
        // that US-EU- passes with region EU and US- does not.
        ShadowSystemProperties.override("ro.vendor.oplus.regionmark", "EU");
        PersistableBundle config = read(
                "<carrier_config oplusRegion=\"US-EU-\"><int name=\"oplus\" value=\"1\"/></carrier_config>"
                + "<carrier_config oplusRegion=\"US-\"><int name=\"oplus_other\" value=\"1\"/></carrier_config>"
                + "<carrier_config device=\"x,robolectric\"><int name=\"miui\" value=\"1\"/></carrier_config>"
                + "<carrier_config device=\"x\"><int name=\"miui_other\" value=\"1\"/></carrier_config>"
                + "<carrier_config unknown=\"1\"><int name=\"unknown\" value=\"1\"/></carrier_config>",
                SIM);
        // An attribute fails only when both the Oplus rule and the Miui check reject it: device
        // x,robolectric passes under Robolectric, while x and the unknown attribute do not.
        assertTrue(config.containsKey("oplus"));
        assertFalse(config.containsKey("oplus_other"));
        assertTrue(config.containsKey("miui"));
        assertFalse(config.containsKey("miui_other"));
        assertFalse(config.containsKey("unknown"));
    }

    @Test
    public void mccmncListDecidesBeforeMccList() throws Exception {
        // The first element has both lists, but its mccmnc list 310410 decides and rejects SIM
        // 310260 even though its mcc list holds 310. The second passes on 310 in its mcc list, the
        // third fails on 208, and the fourth has no list and applies.
        PersistableBundle config = read(
                "<carrier_config><string-array name=\"mccmnc\" num=\"1\"><item value=\"310410\"/>"
                + "</string-array><string-array name=\"mcc\" num=\"1\"><item value=\"310\"/>"
                + "</string-array><string name=\"a\">mccmnc</string></carrier_config>"
                + "<carrier_config><string-array name=\"mcc\" num=\"2\"><item value=\"208\"/>"
                + "<item value=\"310\"/></string-array><string name=\"b\">mcc</string></carrier_config>"
                + "<carrier_config><string-array name=\"mcc\" num=\"1\"><item value=\"208\"/>"
                + "</string-array><string name=\"c\">other mcc</string></carrier_config>"
                + "<carrier_config><string name=\"a\">neither</string></carrier_config>", SIM);
        // a is neither whether or not the first element passed, since the fourth overrides it; the
        // separate read below is what proves the first is rejected.
        assertEquals("neither", config.getString("a"));
        assertEquals("mcc", config.getString("b"));
        assertNull(config.getString("c"));
        assertNull(read("<carrier_config><string-array name=\"mccmnc\" num=\"1\"><item value=\"310410\"/>"
                + "</string-array><string name=\"a\">x</string></carrier_config>", SIM).getString("a"));
    }

    static PersistableBundle read(String elements, CarrierIdentifier id) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // readConfigFromXml ignores the list root because it acts only on carrier_config start
        // tags.
        parser.setInput(new StringReader("<carrier_config_list>" + elements + "</carrier_config_list>"));
        // The upper-case SKU1 against sku1 in the elements shows that sku matching ignores case.
        return DefaultCarrierConfigService.readConfigFromXml(parser, id, "SKU1");
    }
}
