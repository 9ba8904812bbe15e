package com.selroza.sdk.domain;

public class GameInfo {
    /** Set once the server's settings have been read; is_hw means nothing before that. */
    public boolean loaded;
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
