/*
 * Read-only holder for a string and a CBean with gameurl and qrcode strings. With no setters, each
 * getter returns null until something fills the private fields.
 */
package com.selroza.sdk.domain;

public class GroupInfoResult {
    private String a;
    private CBean c;

    public String getA() {
        return a;
    }

    public CBean getC() {
        return c;
    }

    public static class CBean {
        private String gameurl;
        private String qrcode;

        public String getGameurl() {
            return gameurl;
        }

        public String getQrcode() {
            return qrcode;
        }
    }
}
