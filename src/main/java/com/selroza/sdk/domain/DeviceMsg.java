/*
 * Holds device fields as strings. initializeAfterPrivacyConsent fills every field except device,
 * which keeps "2".
 */
package com.selroza.sdk.domain;

public class DeviceMsg {
    public String device = "2";
    public String isSimulator = "0";
    public String dpi = "";
    public String devicename = "";
    public String net_type = "";
    public String deviceinfo = "";
}
