package miui.telephony;

/**
 * Stand-in for the device framework class that MiuiCarrierConfigStubImpl finds by reflection.
 * It is on the test class path only. Its answers are set by the caller (a test) and are false
 * until set.
 */
public class TelephonyManager {
    public static boolean sFiveGCapable;
    public static boolean sCotaOpconfigUsed;

    public static TelephonyManager getDefault() {
        return new TelephonyManager();
    }

    public boolean isFiveGCapable() {
        return sFiveGCapable;
    }

    public boolean isCotaOpconfigUsed() {
        return sCotaOpconfigUsed;
    }
}
