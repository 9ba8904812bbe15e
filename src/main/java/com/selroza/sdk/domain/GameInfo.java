package com.selroza.sdk.domain;

public class GameInfo {
    public boolean is_hw;
    public boolean onkeylogin;
    public boolean cancellation_show;
    public boolean toolboxNetworkEnabled;
    public boolean toolboxTranslateEnabled;
    public boolean toolboxSpeedEnabled;
    public boolean toolboxClickEnabled;
    public boolean toolboxRecordEnabled;
    public String shareGameUrl;
    public String shareGameImage;
}
