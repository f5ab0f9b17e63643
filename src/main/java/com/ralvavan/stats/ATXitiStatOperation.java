/*
 * Sends one stat event through the TrackingClient library. process hands the data to sendStat,
 * which first makes sure the static client is configured and then fills a TrackingHit according to
 * the event type. It then sends the hit and dispatches. The client and its settings are static
 * fields shared by every instance, and they are rebuilt only when an operation arrives with
 * settings that are not equal to the stored ones. restoreIfNoService answers false for this
 * operation type.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.tracking.TrackingHit;
import com.tracking.TrackingClient;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.utils.StringUtils;

import java.util.HashMap;

public class ATXitiStatOperation extends StatOperation{

    /*****************
    /* ATTRIBUTS
    ******************/
    private static TrackingClient client;
    /**
     * Holds the settings the shared client was built from, and is null until the first configure.
     * configure compares it with equals to decide whether a new client is needed, and sendStat
     * reads the tag and issue fields from it.
     */
    private static ATXitiStatSettings settings = null;

    @Override
    protected Object process(Object data) throws Exception {
        // The cast requires the queued data to be a String or null; any other type makes process
        // throw a ClassCastException.
        return sendStat((String) data);
    }

    /*****************
    /* INIT
    ******************/
    public ATXitiStatOperation(Context context, StatEvent event, int key, StatSettings settings) {
        super(context, event, key, settings);
    }

    public ATXitiStatOperation(Context context, int key, HashMap<String, Object> hashMap){
        super(context,key,hashMap);
    }

    /*****************
    /* ACTION
    ******************/
    private void configure(Context context, StatSettings settings) {
        // Builds a new client when there is none yet, when no settings are stored, or when the
        // incoming settings differ by equals. For example, two operations with equal settings
        // reuse one client, while a third with a different site id replaces it for every instance.
        // The cast below fails unless the settings are ATXitiStatSettings.
        if (client == null || ATXitiStatOperation.settings == null || ATXitiStatOperation.settings.equals(settings) == false) {
            ATXitiStatOperation.settings = ((ATXitiStatSettings) settings);
            ATXitiStatOperation.client = TrackingClient.init(context,
                    ATXitiStatOperation.settings.getSubDomain(),
                    ATXitiStatOperation.settings.getSiteId(),
                    ATXitiStatOperation.settings.getSubSiteId());
        }
    }

    protected Boolean sendStat(String data) throws Exception {
        TrackingHit converter = new TrackingHit();
        // configure has to run before the branches below, because they read the static settings,
        // which stay null until the first configure.
        configure(this._context, this.currentSettings);

        // For READ and SUBLAYOUT events, the page name is built from the settings' page pattern.
        if (this.currentEvent.getType() == StatEventType.READ
                || this.currentEvent.getType() == StatEventType.SUBLAYOUT ) {
            converter.setPage(this.currentEvent.getPageName(this.currentSettings.getPagePattern()));

        }else if(this.currentEvent.getType() == StatEventType.CONTENT_VIEW) {
            converter.setPage(this.currentEvent.getPageId());

        } else if (this.currentEvent.getType() == StatEventType.KIOSKBUYCANCELED) {
            // A cancelled purchase puts the transaction id in both the product and order fields
            // and uses status 2. A completed purchase uses status 3 instead.
            converter.setProductId(this.currentEvent.getTransactionId());
            converter.setOrderId(this.currentEvent.getTransactionId());
            converter.setStatus("2");

        } else if (this.currentEvent.getType() == StatEventType.KIOSKBUYCOMPLETED) {
            String transactionId = StringUtils.getStringNotNull(this.currentEvent.getTransactionId());
            String name = StringUtils.getStringNotNull(this.currentEvent.getStoreName());
            String sku = StringUtils.getStringNotNull(this.currentEvent.getSku());
            String price = StringUtils.getStringNotNull(this.currentEvent.getPrice());

            // A completed purchase is sent with tp=conf1 and code 8. The sku goes in as the
            // product id, the transaction id as the order id, and the store name and price as the
            // amount.
            converter.put("tp","conf1");
            converter.setCode("8");
            converter.setProductId(sku);
            converter.setOrderId(transactionId);
            converter.setStoreName(name);
            converter.setAmount(price);
            converter.setStatus("3");

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKDOWNLOADISSUE) {
            // The click label joins the download tag and the issue name with "::". For example,
            // tag "dl" and issue "May" give "dl::May", sent as a download click.
            converter.setClick("", this.settings.getDowloadTag() + "::" + this.currentEvent.getIssueName(), TrackingHit.ClickType.download);

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKREADISSUE) {
            converter.setClick("", this.settings.getReadTag() + "::" + this.currentEvent.getIssueName(), TrackingHit.ClickType.action);

        } else if (this.currentEvent.getType() ==  StatEventType.KIOSKLAUNCHAPP) {
            // The launch tag is used as the page when it is set; otherwise the app id is used.
            if (TextUtils.isEmpty(this.settings.getLaunchTag())) {
                converter.setPage(this.currentEvent.getAppId());
            } else {
                converter.setPage(this.settings.getLaunchTag());
            }

        } else if (TextUtils.isEmpty(this.currentEvent.getStatsInfo()) == false) {
            // For other types that carry stats info, the label is "issue;TYPE;info". The issue
            // part is the settings' issue id when non-empty, else the event's, so event issue
            // "42", type SHARE and info "fb" give "42;SHARE;fb".
            String issueId = this.settings.getIssueId();
            converter.setClick("", String.format("%s;%s;%s", (TextUtils.isEmpty(issueId) ? this.currentEvent.getIssueId() : issueId), this.currentEvent.getType().toString(), this.currentEvent.getStatsInfo()), TrackingHit.ClickType.action);
        }

            // The hit is sent even when no branch matched, in which case it carries none of the
            // fields set above.
            converter.send();

        TrackingClient.dispatch();

        // Returns true whenever no exception was thrown; failures reach the caller only as
        // exceptions from process.
        return true;
    }

    /*****************
    /* OVERRIDEN
    ******************/
    @Override
    public boolean restoreIfNoService()
    {
        // Answers false, whereas RalvavanStatOperation answers true for the same query.
        return false;
    }
}
