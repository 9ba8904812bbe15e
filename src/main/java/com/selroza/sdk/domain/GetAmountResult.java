/*
 * Read-only holder for a nested ptb and flb pair, reached through getData().getUinfo(). getData
 * returns null while data is unset, but every DataBean starts with a UinfoBean whose two values
 * are 0.
 */
package com.selroza.sdk.domain;

public class GetAmountResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private UinfoBean uinfo = new UinfoBean();

        public UinfoBean getUinfo() {
            return uinfo;
        }
    }

    public static class UinfoBean {
        private double ptb;
        private double flb;

        public double getPtb() {
            return ptb;
        }

        public double getFlb() {
            return flb;
        }
    }
}
