/*
 * Robolectric tests drive UnlockActivity through its key check and its purchase path, reading
 * results from toasts, the price label and the mars_sensor flag in AppSettings. Each test gets a
 * freshly built activity, and the static OWNED_BY_TEST set is cleared afterwards so an owned SKU
 * cannot leak into the next test.
 */
package com.mirazo.tempalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockScreenTest {
    private final Device device = new Device();
    private UnlockActivity screen;

    @Before
    public void openUnlockScreen() {
        device.set(s -> { });
        screen = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // The billing client posts its setup, history and price answers to the main looper, so
        // idling it delivers them before any assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void forgetPurchases() {
        BillingClient.OWNED_BY_TEST.clear();
    }

    @Test
    public void job14_typedKeyIsCheckedAndAWrongOneRefused() {
        int toasts = ShadowToast.shownToastCount();
        // With nothing typed, validateKey must show no toast, so the toast count stays the same.
        screen.validateKey(null);
        assertEquals(toasts, ShadowToast.shownToastCount());

        ((EditText) screen.findViewById(R.id.keyEditText)).setText("123zzzzzzzz");
        screen.validateKey(null);
        assertEquals("Invalid key", ShadowToast.getTextOfLatestToast());
        assertFalse(new AppSettings(device.app).mars_sensor);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void job14_billingSellsNothingButAnOwnedItemUnlocks() {
        TextView price = screen.findViewById(R.id.priceView);
        assertEquals("Querying price information", price.getText().toString());
        // No SKU is owned yet, so launchBillingFlow returns ITEM_UNAVAILABLE and the label shows
        // the connection error.
        screen.purchaseClicked(null);
        assertEquals("Error: Check your internet connection", price.getText().toString());
        assertFalse(new AppSettings(device.app).mars_sensor);

        // For an SKU in this set launchBillingFlow returns ITEM_ALREADY_OWNED, which the activity
        // must treat as unlocked.
        BillingClient.OWNED_BY_TEST.add("unlock");
        screen.purchaseClicked(null);
        assertEquals("Already purchased", price.getText().toString());
        assertTrue(new AppSettings(device.app).mars_sensor);
    }
}
