/*
 * Holds a parsed response as plain nested data: two top-level strings and a CBean that groups
 * UinfoBean, GinfoBean and PostBean objects with a referer and a recovery flag and message. The
 * types only store values through getters and setters. Apart from email, which is normalized to an
 * empty string, no accessor checks or converts anything, so unset objects and strings read as null
 * and unset numbers and flags read as zero or false.
 */
package com.selroza.sdk.domain;

/**
 * c is null until setC is called, so callers must check it before walking into the nested beans.
 */
public class MainfragmentResult {
    private String a;
    private String b;
    private CBean c;

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public CBean getC() {
        return c;
    }

    public void setA(String a) {
        this.a = a;
    }

    public void setB(String b) {
        this.b = b;
    }

    public void setC(CBean c) {
        this.c = c;
    }

    /**
     * Each nested bean field can be null on its own; a CBean can carry uinfo without ginfo or
     * post.
     */
    public static class CBean {
        private UinfoBean uinfo;
        private GinfoBean ginfo;
        private PostBean post;
        /**
         * Plain string kept alongside the beans; it is null until set.
         */
        private String referer;
        /**
         * Primitive, so an unset value reads false; anxinwanMessage has no default and stays null
         * until set.
         */
        private boolean anxinwanRecovery;
        private String anxinwanMessage;

        public String getAnxinwanMessage() {
            return anxinwanMessage;
        }

        public boolean isAnxinwanRecovery() {
            return anxinwanRecovery;
        }

        public void setAnxinwanMessage(String anxinwanMessage) {
            this.anxinwanMessage = anxinwanMessage;
        }

        public void setAnxinwanRecovery(boolean anxinwanRecovery) {
            this.anxinwanRecovery = anxinwanRecovery;
        }

        /**
         * Returns the stored reference itself, so changes made to the returned bean show up
         * through this CBean.
         */
        public UinfoBean getUinfo() {
            return uinfo;
        }

        public GinfoBean getGinfo() {
            return ginfo;
        }

        public PostBean getPost() {
            return post;
        }

        public String getReferer() {
            return referer;
        }

        public void setUinfo(UinfoBean uinfo) {
            this.uinfo = uinfo;
        }

        public void setGinfo(GinfoBean ginfo) {
            this.ginfo = ginfo;
        }

        public void setPost(PostBean post) {
            this.post = post;
        }

        public void setReferer(String referer) {
            this.referer = referer;
        }

        /**
         * Flat value object whose strings default to null, except email.
         */
        public static class UinfoBean {
            private String avatar;
            private String nicename;
            /**
             * flb, ptb, djq and ldydjq are doubles that read 0.0 when never set, so an unset value
             * cannot be told apart from a real zero.
             */
            private double flb;
            private double ptb;
            private double djq;
            private double ldydjq;
            private int weidu;
            /**
             * mobile and phone are separate fields with separate accessors; nothing here copies
             * one into the other.
             */
            private String mobile;
            private String id_card;
            private String phone;
            private String uid;
            /**
             * Starts as an empty string and, through both accessors, never reads as null.
             */
            private String email = "";

            public String getAvatar() {
                return avatar;
            }

            public String getNicename() {
                return nicename;
            }

            public double getFlb() {
                return flb;
            }

            public double getPtb() {
                return ptb;
            }

            public double getDjq() {
                return djq;
            }

            public double getLdydjq() {
                return ldydjq;
            }

            public int getWeidu() {
                return weidu;
            }

            public String getMobile() {
                return mobile;
            }

            public String getId_card() {
                return id_card;
            }

            public String getPhone() {
                return phone;
            }

            public String getUid() {
                return uid;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public void setNicename(String nicename) {
                this.nicename = nicename;
            }

            public void setFlb(double flb) {
                this.flb = flb;
            }

            public void setPtb(double ptb) {
                this.ptb = ptb;
            }

            public void setDjq(double djq) {
                this.djq = djq;
            }

            public void setLdydjq(double ldydjq) {
                this.ldydjq = ldydjq;
            }

            public void setWeidu(int weidu) {
                this.weidu = weidu;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public void setId_card(String id_card) {
                this.id_card = id_card;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }

            public String getEmail() {
                // Returns "" rather than null, matching setEmail, so callers can compare or
                // measure the value without a null check.
                return email == null ? "" : email;
            }

            public void setEmail(String email) {
                // Null becomes "", so setEmail(null) followed by getEmail() returns "".
                this.email = email == null ? "" : email;
            }
        }

        /**
         * haveGift, haveCoupon and dyEscalation are primitives that read false when unset; the
         * remaining fields are strings or a boxed flag that read null.
         */
        public static class GinfoBean {
            private boolean haveGift;
            private boolean haveCoupon;
            private boolean dyEscalation;
            private String gid;
            private String vip;
            /**
             * Boxed Boolean, so it has three states: null when unset, true or false. Unboxing it
             * directly, as in if (g.getIs_flb()), throws NullPointerException when it is null.
             */
            private Boolean is_flb;
            private String box_content;
            private String gamename;
            private String qun;
            private String fanli;
            /**
             * fanli and fanlimode are kept as raw strings; nothing here parses them into numbers
             * or modes.
             */
            private String fanlimode;

            public boolean isHaveGift() {
                return haveGift;
            }

            public void setHaveGift(boolean haveGift) {
                this.haveGift = haveGift;
            }

            public boolean isHaveCoupon() {
                return haveCoupon;
            }

            public void setHaveCoupon(boolean haveCoupon) {
                this.haveCoupon = haveCoupon;
            }

            public boolean isDyEscalation() {
                return dyEscalation;
            }

            public void setDyEscalation(boolean dyEscalation) {
                this.dyEscalation = dyEscalation;
            }

            public String getGid() {
                return gid;
            }

            public String getVip() {
                return vip;
            }

            public Boolean getIs_flb() {
                return is_flb;
            }

            public String getBox_content() {
                return box_content;
            }

            public String getGamename() {
                return gamename;
            }

            public String getQun() {
                return qun;
            }

            public String getFanli() {
                return fanli;
            }

            public String getFanlimode() {
                return fanlimode;
            }

            public void setGid(String gid) {
                this.gid = gid;
            }

            public void setVip(String vip) {
                this.vip = vip;
            }

            public void setIs_flb(Boolean is_flb) {
                this.is_flb = is_flb;
            }

            public void setBox_content(String box_content) {
                this.box_content = box_content;
            }

            public void setGamename(String gamename) {
                this.gamename = gamename;
            }

            public void setQun(String qun) {
                this.qun = qun;
            }

            public void setFanli(String fanli) {
                this.fanli = fanli;
            }

            public void setFanlimode(String fanlimode) {
                this.fanlimode = fanlimode;
            }
        }

        /**
         * Three strings, each null until set.
         */
        public static class PostBean {
            private String t_title;
            private String t_desc;
            private String url;

            public String getT_title() {
                return t_title;
            }

            public String getT_desc() {
                return t_desc;
            }

            public String getUrl() {
                return url;
            }

            public void setT_title(String t_title) {
                this.t_title = t_title;
            }

            public void setT_desc(String t_desc) {
                this.t_desc = t_desc;
            }

            /**
             * Stores the url string as given, with no format check.
             */
            public void setUrl(String url) {
                this.url = url;
            }
        }
    }
}
