// Stand-in for the MobileAppTracking SDK's event item (com.mobileapptracker.MATEventItem).
package com.mobileapptracker;

public class MATEventItem {

    public MATEventItem(String name) {
    }
}
