/*
 * Handles a broadcast carrying carrier config XML text. It cuts out the
 * <CarrierConfig>…</CarrierConfig> block, writes it to rus.xml in the app's files directory, then
 * asks CarrierConfigManager to reload configuration for each active subscription.
 * OplusCarrierConfigService.onLoadConfig reads that same file as its last layer, so the reload
 * request is what makes the stored XML take effect.
 */
package com.android.carrierconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class OplusCarrierConfigReceiver extends BroadcastReceiver {
    private static final Uri RUS_URI =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");

    public OplusCarrierConfigReceiver(){
        Log.d("OplusCarrierConfigReceiver", "Receiver created");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, ends here without writing a file or notifying.
        if (intent == null || !(intent.getAction().equals("oplus.intent.action.RUS_UPDATE_CARRIERCONFIG"))) {
            return;
        }
        Log.d("OplusCarrierConfigReceiver", "onReceive intent : "+intent.getAction());
        try{
            Log.d("OplusCarrierConfigReceiver", "onReceive intent : ");
            String carrierStr = intent.getStringExtra("carrierconfig_rus_xml");
            // Without this extra nothing is written and no subscription is notified.
            if(carrierStr != null){
                parseCarrierConfig(context, carrierStr);
            }

        }catch (Exception e){
            Log.e("OplusCarrierConfigReceiver", "onReceive failed : " + e);
        }
    }
    private void parseCarrierConfig(Context context, String carrierconfig_rus_xml) {
        int beginIndex = carrierconfig_rus_xml.indexOf("<CarrierConfig>");
        int endIndex = carrierconfig_rus_xml.indexOf("</CarrierConfig>");
        if(beginIndex != -1 && endIndex != -1){
            // The 16 added characters are the length of "</CarrierConfig>", so the closing tag is
            // kept. For example, begin 5 and end 40 give substring(5, 56). Both indexes come from
            // the first occurrence of each tag.
            String xmlString = carrierconfig_rus_xml.substring(beginIndex,endIndex+16);
            File file = new File(context.getFilesDir(),"rus.xml");
            FileOutputStream stream = null;
            try {
                // Opening the stream truncates the file, so each broadcast replaces the previous
                // rus.xml instead of appending to it.
                stream = new FileOutputStream(file);
                stream.write(xmlString.getBytes());
            } catch (Exception e) {
                Log.d("OplusCarrierConfigReceiver", "onParseConfig failed : " + e);
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // This step runs even when no block was found and the file was left as it was.
        CarrierConfigManager carrierConfigManager = (CarrierConfigManager) context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        int[] subIds= subscriptionManager.getActiveSubscriptionIdList();
        if(carrierConfigManager != null && subIds != null){
            for(int i = 0; i < subIds.length; i++){
                carrierConfigManager.notifyConfigChangedForSubId(subIds[i]);
                Log.d("OplusCarrierConfigReceiver", "notifyConfigChangedForSubId : "+subIds[i]);
            }
        }
    }
}
