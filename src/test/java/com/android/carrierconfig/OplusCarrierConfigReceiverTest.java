/*
 * Tests OplusCarrierConfigReceiver: a push broadcast must store the carrier config part of its XML
 * in rus.xml and request a reload of each active subscription, while any other action must do
 * neither. setUp registers subscriptions 1 and 2, and reloads are observed through log lines under
 * the CarrierConfigManager tag.
 */
package com.android.carrierconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class OplusCarrierConfigReceiverTest {
    private static final String PART = "<CarrierConfig><carrier_config/></CarrierConfig>";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
    }

    @Test
    public void updatePush_storesTheCarrierConfigPartAndReloadsEachSubscription() throws Exception {
        // The extra wraps PART in a rus root, and the file is expected to hold PART alone.
        mApp.sendBroadcast(new Intent("oplus.intent.action.RUS_UPDATE_CARRIERCONFIG")
                .putExtra("carrierconfig_rus_xml", "<rus>" + PART + "</rus>"));
        // The broadcast is delivered on the main looper, so the looper must run idle before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PART, new String(Files.readAllBytes(rusFile().toPath())));
        String reloads = reloadLogs();
        assertTrue(reloads, reloads.contains("subId=1") && reloads.contains("subId=2"));
    }

    @Test
    public void otherAction_changesNothing() {
        // onReceive is called directly here, so no looper step is needed.
        new OplusCarrierConfigReceiver().onReceive(mApp, new Intent("other.action")
                .putExtra("carrierconfig_rus_xml", PART));

        assertFalse(rusFile().exists());
        assertEquals("", reloadLogs());
    }

    private File rusFile() {
        return new File(mApp.getFilesDir(), "rus.xml");
    }

    private static String reloadLogs() {
        // Yields an empty string when nothing was logged, which otherAction relies on.
        return ShadowLog.getLogsForTag("CarrierConfigManager").stream()
                .map(log -> log.msg).collect(Collectors.joining("\n"));
    }
}
