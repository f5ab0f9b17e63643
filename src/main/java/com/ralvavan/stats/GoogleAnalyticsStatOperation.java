/*
 * Sends Google Analytics hits for stat events. process calls sendHit, which lazily builds a
 * Tracker for this instance, sets the user id on it, and then sends a screen view, an ecommerce
 * transaction with its item, or an event, depending on the event type. The tracker belongs to each
 * instance, but the settings it was built from go into a static field that every instance
 * overwrites when creating its tracker. The stats-info branch reads its issue id from that shared
 * field. Each call returns true unless an exception escapes.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.StringUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

public class GoogleAnalyticsStatOperation extends StatOperation {

    /*****************
    /* ATTRIBUTS
    ******************/
    private Tracker tracker;
    /**
     * Because this field is static, the instance that most recently built its tracker decides the
     * issue id read by every instance.
     */
    private static GoogleStatSettings settings = null;

    @Override
    protected Object process(Object data) throws Exception {
        return sendHit((String) data);
    }

    /*****************
    /* INIT
    ******************/
    public GoogleAnalyticsStatOperation(Context context, StatEvent event, int key, StatSettings settings) {
        super(context, event, key, settings);
    }

    public GoogleAnalyticsStatOperation(Context context, int key, HashMap<String, Object> hashMap){
        super(context,key,hashMap);
    }

    /*****************
    /* ACTION
    ******************/
    private void initTracker(Context context,StatSettings settings) {
        // The tracker is built once per operation from the settings' account id. Advertising id
        // collection is turned on only when Play services report SUCCESS.
        if (this.tracker == null) {
            GoogleAnalyticsStatOperation.settings = (GoogleStatSettings) settings;
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            this.tracker = ga.newTracker(GoogleAnalyticsStatOperation.settings.getAccountID());
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                tracker.enableAdvertisingIdCollection(true);
            }
        }
    }

    protected Boolean sendHit(String data) throws Exception {
        this.initTracker(this._context, this.currentSettings);


        // A null or empty user id becomes "anonymous". The result is used both as the &uid field
        // and as the label of most events below.
        String userId = TextUtils.isEmpty(this.currentEvent.getUserId()) ? "anonymous" : this.currentEvent.getUserId();
        String AppName = TextUtils.isEmpty(this.currentEvent.getApplicationName()) ? "anonymous" : this.currentEvent.getApplicationName();

        // The value is set on the tracker, so it goes with every later hit this tracker sends.
        this.tracker.set("&uid", userId);

        if (this.currentEvent.getType() == StatEventType.READ
                || this.currentEvent.getType() == StatEventType.SUBLAYOUT) {
            // When the page name is null, the tracker keeps its previous screen name, and the
            // screen view is still sent.
            String name = this.currentEvent.getPageName(this.currentSettings.getPagePattern());
            if (name != null) {
                this.tracker.setScreenName(name);
            }
            this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else if (this.currentEvent.getType() == StatEventType.CONTENT_VIEW) {
            this.tracker.setScreenName(this.currentEvent.getPageId());
            this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else if (this.currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
            // A cancelled order sends only an event: category Order, the type name as action, and
            // the user id as label.
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Order")
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {
            String transactionId =  StringUtils.getStringNotNull(this.currentEvent.getTransactionId());
            String name = StringUtils.getStringNotNull(this.currentEvent.getStoreName());
            String sku = StringUtils.getStringNotNull( this.currentEvent.getSku());
            String itemName = StringUtils.getStringNotNull(this.currentEvent.getItemName());

            // The price defaults to 0 when it is null or not numeric, because Double.valueOf
            // throws and the catch only prints. For example, "4.99" gives 4.99, while "free" gives
            // 0.
            double priceDouble = 0;
            try {
                priceDouble = Double.valueOf(this.currentEvent.getPrice());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Send Transaction
            this.tracker.send (new HitBuilders.TransactionBuilder()
                    .setTransactionId(transactionId)
                    .setRevenue(priceDouble)
                    .setAffiliation(name)
                    .build());
            this.tracker.send (new HitBuilders.ItemBuilder()
                    .setTransactionId(transactionId)
                    .setSku(sku)
                    .setPrice(priceDouble)
                    .setName(itemName)
                    .setQuantity(1L)
                    .build());

            // Send Event
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Order")
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKDOWNLOADISSUE) {
            // The download, read and remove issue events differ only in their action, and each
            // uses the event's issue id as category.
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory(this.currentEvent.getIssueId())
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKREADISSUE) {
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory(this.currentEvent.getIssueId())
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKREMOVEISSUE) {
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory(this.currentEvent.getIssueId())
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());
        }
        else if (this.currentEvent.getType() ==  StatEventType.KIOSKLAUNCHAPP) {
            // App launch events use category Application, while login and logout events below use
            // category Account.
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Application")
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKUSERLOGOUT) {
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Account")
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel(userId)
                    .build());

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKUSERLOGIN) {
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                        .setCategory("Account")
                        .setAction(this.currentEvent.getType().toString())
                        .setLabel( userId)
                    .build());

        }
        else if (TextUtils.isEmpty(this.currentEvent.getStatsInfo()) == false) {
            // "dur" must be a Long, or the cast throws ClassCastException. It is cut to an int and
            // becomes the event value, 0 when absent, so 3000L gives the value 3000.
            int delay = this.currentEvent.getExtraInfos() != null && this.currentEvent.getExtraInfos().containsKey("dur") ?
                    ((Long)this.currentEvent.getExtraInfos().get("dur")).intValue() : 0;
            String issueId = this.settings.getIssueId();
            // The category is the shared settings' issue id when non-empty, else the event's. An
            // event with no matching type and no stats info sends no hit at all.
            String category = TextUtils.isEmpty(issueId) ? this.currentEvent.getIssueId() : issueId;
            this.tracker.send(new HitBuilders
                    .EventBuilder()
                    .setCategory(category)
                    .setAction(this.currentEvent.getType().toString())
                    .setLabel( this.currentEvent.getStatsInfo())
                .setValue(delay)
                    .build());
        }

        return true;
    }
}
