/*
 * Lets the user unlock the app, kept as settings.mars_sensor, either by typing a date-derived key
 * or by buying the "unlock" in-app product through the Play Billing client. onCreate builds the
 * billing client and starts its connection. Once setup succeeds, onBillingSetupFinished queries
 * purchase history and product details, whose callbacks set the flag if "unlock" was already
 * bought and show the price in priceView. purchaseClicked launches the purchase flow, and
 * onPurchasesUpdated records a finished purchase. Every path that grants the unlock sets
 * mars_sensor true and then calls commitSettings.
 */
package com.mirazo.tempalarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own listener for every billing callback, so the client built in onCreate
 * reports connection, history, purchase, consume and price results to the methods below.
 */
public class UnlockActivity  extends AppCompatActivity implements BillingClientStateListener,  PurchaseHistoryResponseListener, PurchasesUpdatedListener, ConsumeResponseListener, SkuDetailsResponseListener  {

    private EditText keyEditText;
    private TextView priceView;
    private  TextView unlockInfoView;
    private AppSettings settings;
    private BillingClient mBillingClient;
    /**
     * Indexed by a single decimal digit from 0 to 9; getK replaces selected year and month digits
     * with the letter at that index.
     */
    private char translationtable[]={'q','j','l','d','y','a','x','e','g','m'};
    /**
     * When true, both the price query and the purchase flow use Google Play's static test product
     * instead of "unlock".
     */
    private boolean billing_test_mode = false ;
    /**
     * Filled by getItemDetails and passed to the product details query.
     */
    private List<String> skuList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.drawable.keyicon);
        final Intent mainactivity = new Intent(this, com.mirazo.tempalarm.MainActivity.class);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
              // Opens MainActivity and finishes this screen, so going back does not return here.
              startActivity(mainactivity) ;
              finish();
            }
        });
        unlockInfoView =(TextView) findViewById(R.id.unlockInfoView);
        keyEditText = (EditText) findViewById(R.id.keyEditText);

        settings = new AppSettings(this);
        // startConnection is asynchronous, so no billing query runs here; they wait for
        // onBillingSetupFinished.
        mBillingClient = BillingClient.newBuilder(this).setListener(this).build() ;
        mBillingClient.startConnection(this);


            priceView = (TextView) findViewById(R.id.priceView);
    }

    /**
     * Builds a nine-character key from today's date: three digits of day of year, four characters
     * of year, then two of month. Day of year is zero-padded to three digits, e.g. day 5 gives
     * "005" and day 42 gives "042".
     */
    private  String getK() {

             // Generate  a key based on the current date: day of year, encoded year, encoded month
        String x = new String();
        Calendar calendar = Calendar.getInstance();
        String year = Integer.toString(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is "0" and December "11"; the padding below
        // makes it two characters, e.g. "00".
        String month = Integer.toString(calendar.get(Calendar.MONTH));
        String dayofyear = Integer.toString(calendar.get((Calendar.DAY_OF_YEAR)));
        switch (dayofyear.length()) {
            case 1:
                dayofyear = "00" + dayofyear;
                break;
            case 2:
                dayofyear = "0" + dayofyear;
                break;
            default:
                break;
        }

        if (month.length() == 1) {
            month = "0" + month;
        }

        StringBuilder k = new StringBuilder(year);
        StringBuilder m = new StringBuilder(month);
        // Only the first month digit and the first, second and fourth year digits become table
        // letters; the third year digit stays a digit. Writing index 3 needs a four-digit year.
        m.setCharAt(0, translationtable[Integer.parseInt(month.substring(0,1))]);
        k.setCharAt(0,translationtable[Integer.parseInt(year.substring(0,1))]);
        k.setCharAt(1, translationtable[Integer.parseInt(year.substring(1,2))]);
        k.setCharAt(3,translationtable[Integer.parseInt(year.substring(3,4))]);
        // The layout is day(3) + year(4) + month(2), so positions 3 to 8 hold the part that does
        // not change from day to day, which validateKey compares.
        x = dayofyear + k.toString() + m.toString();
        return(x)   ;
    }


    /**
     * Called from the layout with the clicked view. It returns at once if the app is already
     * unlocked, and does nothing for empty input.
     */
    public void validateKey(View view) {
        String userkey = new String();
        String ourKey = this.getK();
        if(!settings.mars_sensor) {
            try {
                userkey = keyEditText.getText().toString(); }
            catch(Exception e)
            {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else { return ; }
        if(!(userkey.isEmpty())) {
            try {
                userkey = userkey.trim();
                // Positions 3 to 8 (year and month) must match, ignoring case. A key shorter than
                // nine characters makes substring throw, and a non-numeric day prefix makes
                // parseInt throw; the catch below reports both as an invalid key.
                String t1 = (userkey.substring(3, 9));
                String t2 = (ourKey.substring(3, 9));
                Integer u1 = Integer.parseInt(userkey.substring(0, 3));
                Integer o1 = Integer.parseInt(ourKey.substring(0, 3));
                if (t1.equalsIgnoreCase(t2)) {
                    // The day-of-year part may differ by up to three days
                    if (Math.abs(u1 - o1) < 4) {
                        // For example, on day 100 a prefix from 097 to 103 passes; the flag is
                        // then saved and the screen closed.
                        Toast.makeText(this, getText(R.string.key_accepted_message1).toString(), Toast.LENGTH_LONG).show();
                        Toast.makeText(this, getText(R.string.key_accepted_message2).toString(), Toast.LENGTH_LONG).show();
                        this.settings.mars_sensor = true;
                        this.settings.commitSettings();
                        this.finish();
                    } else {
                        Toast.makeText(this, getText(R.string.invalid_key_text).toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getText(R.string.invalid_key_text).toString(), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, getText(R.string.invalid_key_text).toString(), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onResume() {
        // Stops FrostAlarmService each time this screen comes to the front; once unlocked, the
        // price label shows the purchased text instead of a price.
        stopService(new Intent(this, FrostAlarmService.class));
        if (this.settings.mars_sensor) {priceView.setText(getText(R.string.already_purchased));}
        super.onResume();
    }


    @Override
    protected void onPause() {
        // The screen finishes whenever it leaves the foreground, so each visit builds a new
        // activity with a new billing connection.
        finish() ;
        super.onPause();
    }

    /**
     * Starts the Play purchase flow for the product chosen by billing_test_mode; the result of a
     * started flow arrives later in onPurchasesUpdated.
     */
    public  void purchaseClicked(View view) {
        String  item ;
        if (billing_test_mode) {
            item = "android.test.purchased";
        } else {
         item = "unlock" ;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(item)
                .setType("inapp")
                .build();
        int responseCode = mBillingClient.launchBillingFlow(this, flowParams);
        if (responseCode != BillingClient.BillingResponse.OK) {
            switch(responseCode) {
                // 7 is the billing library's item-already-owned response, treated as an earlier
                // purchase, so the unlock is saved at once.
                case 7:
                    priceView.setText(getText(R.string.already_purchased));
                    this.settings.mars_sensor = true;
                this.settings.commitSettings();
                    break;
                default:
                    // Any other failure code shows a connectivity message.
                    priceView.setText("Error: Check your internet connection");
            } ;
        }
    }

    /**
     * Asks for price details asynchronously; the answer arrives in onSkuDetailsResponse. In test
     * mode the label keeps its text until then.
     */
    private void getItemDetails() {

        if (billing_test_mode) {
            skuList.add("android.test.purchased");
        } else {
            skuList.add("unlock") ;
            priceView.setText("Querying price information");
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        mBillingClient.querySkuDetailsAsync(params.build(), this);
    }


    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // Runs only after a successful connection: the history query restores an earlier
            // unlock, then the price query fills priceView.
            mBillingClient.queryPurchaseHistoryAsync("inapp", this);
            getItemDetails();
            // The billing client is ready. You can query purchases here.
        } else {
            priceView.setText("Error");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reports the lost connection in the price label.
        priceView.setText("Disconnected");
    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
        if (responseCode == BillingClient.BillingResponse.OK
                && purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                String item = purchase.getSku() ;
                // Only the real "unlock" product counts here, even in test mode; a match saves the
                // flag and replaces the price label.
                if (item.equalsIgnoreCase("unlock")) {
                    this.settings.mars_sensor = true;
                    this.settings.commitSettings();
                    priceView.setText(getText(R.string.already_purchased));
                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            String item ;
            // The expected product follows billing_test_mode, matching what purchaseClicked asked
            // for.
            if (billing_test_mode) {
                item = "android.test.purchased";
            } else {
                item = "unlock" ;
              }
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equalsIgnoreCase(item)) {
                    this.settings.mars_sensor = true;
                    this.settings.commitSettings();
                    Toast.makeText(this, "Purchase completed",Toast.LENGTH_LONG).show();
                    // A matching purchase saves the unlock and closes the screen; a cancelled or
                    // failed flow, or a null list, leaves the state unchanged.
                    finish();

                }
            }
        }
    }

    @Override
    public void onConsumeResponse(int responseCode, String outToken) {

    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Either product's price is shown, so the label works in both modes; if both come back,
        // the later one in the list is what stays shown.
        if (responseCode == BillingClient.BillingResponse.OK
                && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                if ("unlock".equals(sku)) {
                   priceView.setText(price);
                }
                if ("android.test.purchased".equals(sku)) {
                    priceView.setText(price);

                }
            }
        }
    }


}
