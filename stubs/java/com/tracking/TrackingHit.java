// Stand-in for the tag SDK's hit (com.tracking.TrackingHit): its fields are taken and nothing is sent.
package com.tracking;

public class TrackingHit {

    public enum ClickType {
        action, download
    }

    public void setPage(String page) {
    }

    public void setProductId(String productId) {
    }

    public void setOrderId(String orderId) {
    }

    public void setStatus(String status) {
    }

    public void setCode(String code) {
    }

    public void setStoreName(String storeName) {
    }

    public void setAmount(String amount) {
    }

    public void put(String key, String value) {
    }

    public void setClick(String level2, String name, ClickType type) {
    }

    public void send() {
    }
}
