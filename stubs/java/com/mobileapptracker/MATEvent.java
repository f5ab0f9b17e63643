// Stand-in for the MobileAppTracking SDK's event (com.mobileapptracker.MATEvent): it keeps the attribute that is read back.
package com.mobileapptracker;

import java.util.Date;
import java.util.List;

public class MATEvent {

    private String _attribute2;

    /**
     * The name and all values except attribute 2 are dropped; the SDK keeps them.
     */
    public MATEvent(String name) {
    }

    public MATEvent withDate1(Date date) {
        return this;
    }

    public MATEvent withAttribute1(String attribute) {
        return this;
    }

    public MATEvent withAttribute2(String attribute) {
        _attribute2 = attribute;
        return this;
    }

    public String getAttribute2() {
        return _attribute2;
    }

    public MATEvent withRevenue(double revenue) {
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        return this;
    }
}
