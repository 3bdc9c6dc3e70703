/*
 * Holds one listed app's details as plain strings, each with a getter and setter and no validation
 * or parsing.
 */
package com.calvatia.ringing.flashlight.myapp;

public class DataAppList {
    String App_Name;

    public String getApp_Name() {
        return App_Name;
    }

    public void setApp_Name(String app_Name) {
        App_Name = app_Name;
    }

    public String getApp_Install() {
        return App_Install;
    }

    public void setApp_Install(String app_Install) {
        App_Install = app_Install;
    }

    public String getApp_Remark() {
        return App_Remark;
    }

    public void setApp_Remark(String app_Remark) {
        App_Remark = app_Remark;
    }

    /**
     * The coin rate stays text here; any numeric use must parse it.
     */
    public String getApp_CoinRate() {
        return App_CoinRate;
    }

    public void setApp_CoinRate(String app_CoinRate) {
        App_CoinRate = app_CoinRate;
    }

    public String getApp_Package() {
        return App_Package;
    }

    public void setApp_Package(String app_Package) {
        App_Package = app_Package;
    }

    public String getApp_Link() {
        return App_Link;
    }

    public void setApp_Link(String app_Link) {
        App_Link = app_Link;
    }

    public String getApp_ImageLink() {
        return App_ImageLink;
    }

    public void setApp_ImageLink(String app_ImageLink) {
        App_ImageLink = app_ImageLink;
    }

    /**
     * These fields are package-private, so code in this package can also read and write them
     * without the accessors.
     */
    String App_Install;
    String App_Remark;
    String App_CoinRate;
    String App_Package;
    String App_Link;
    String App_ImageLink;
    String App_AccountLink;

    public String getApp_AccountLink() {
        return App_AccountLink;
    }

    public void setApp_AccountLink(String app_AccountLink) {
        App_AccountLink = app_AccountLink;
    }

}
