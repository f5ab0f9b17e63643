/*
 * Reports stat events to MobileAppTracker. The constructor that takes settings initialises the
 * tracker from the advertiser id and conversion key and measures a session. sendEvent then builds
 * one MATEvent from the current event and measures it. Each operation holds its own tracker and
 * settings in instance fields, so every operation built from settings measures a session.
 * Restoring from a data map is refused: that constructor throws once the base constructor has run.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mobile app tracking operations.
 */
public class MatStatOperation extends StatOperation {

    /*****************
     /* ATTRIBUTS
     ******************/
    public MobileAppTracker _tracker;
    public MatStatSettings _settings;

    @Override
    protected Object process(Object data) throws Exception {
        return sendEvent((String) data);
    }

    /*****************
     /* INIT
     ******************/

    public MatStatOperation(Context context, StatEvent event, int key, StatSettings settings) {
        super(context, event, key, settings);
        // The cast fails with ClassCastException unless the settings are MatStatSettings, and it
        // happens before any tracker is created.
        this._settings = (MatStatSettings) settings;
        this._tracker = MobileAppTracker.init(context.getApplicationContext(), this._settings.getAdvertizerID(), this._settings.getConversionKey());
        this._tracker.measureSession();

    }

    public MatStatOperation(Context context, int key, HashMap<String, Object> hashMap){
        super(context, key, hashMap);

        // The exception comes after super has run, so any path that restores a MAT operation from
        // saved data fails here.
        throw new UnsupportedOperationException("Not compatible, we need settings");
    }



    /*****************
     /* ACTION
     ******************/

    protected Boolean sendEvent(String data) throws Exception {
        // Set the user id
        String userId = TextUtils.isEmpty(this.currentEvent.getUserId()) ? null : this.currentEvent.getUserId();
        // An empty user id is passed on as null rather than as an empty string.
        this._tracker.setUserId(userId);

        // Set the event name : by default, return the page name or type of event
        String pageId = TextUtils.isEmpty(this.currentEvent.getPageId()) ? null : this.currentEvent.getPageName(this.currentSettings.getPagePattern());
        // In practice, the name is the page name when the event has a page id and that name is
        // non-null, and otherwise the type name. For example, page id set with name "Home" gives
        // "Home", and no page id gives the type's toString.
        String eventName = (pageId == null || (this.currentEvent.getType() == StatEventType.READ && this.currentEvent.getType() == StatEventType.SUBLAYOUT)) ? this.currentEvent.getType().toString() : pageId;
        MATEvent evt = new MATEvent(eventName);

        // Set the date
        if (this.currentEvent.getDate() != null) {
            evt.withDate1(this.currentEvent.getDate());
        }

        // Set the given data in attributes
        String issueId = this.currentEvent.getSku();
        String extraId = this.currentEvent.getIssueId();
        // A non-empty sku becomes attribute1. Without one, the issue id becomes attribute1 and the
        // issue name becomes attribute2.
        if (TextUtils.isEmpty(issueId) == false) {
            evt.withAttribute1(issueId);
        } else if (TextUtils.isEmpty(extraId) == false) {
            evt.withAttribute2(this.currentEvent.getIssueName());
            evt.withAttribute1(extraId);
        }

        // Set infos store related
        String priceString = this.currentEvent.getPrice();
        if (TextUtils.isEmpty(priceString) == false) {
            try {
                // A price that does not parse skips both revenue and currency; the
                // NumberFormatException is only printed.
                double price = Double.parseDouble(priceString);
                evt.withRevenue(price);
                evt.withCurrencyCode(this.currentEvent.getCurrency());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Set order item
        String name = this.currentEvent.getItemName();
        if (TextUtils.isEmpty(name) == false) {
            List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
            eventItems.add(new MATEventItem(name));
            evt.withEventItems(eventItems);

            // The item name fills attribute2 only while it is still null. For example, a sku event
            // with item "Mag" ends with attribute2 "Mag".
            if (evt.getAttribute2() == null) {
                evt.withAttribute2(name);
            }
        }

        // Send the data
        this._tracker.measureEvent(evt);
        // Returns true whenever measureEvent returns normally.
        return true;
    }
}
