// Stand-in for the platform's hidden com.android.internal.telephony.ITelephony, for compiling only:
// android-all 15's copy has no endCall. At run time the device's own class is loaded.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
