/*
 * This is a plain holder for five strings describing an app entry: its name, package, link, image
 * link and account link. Each has an unchecked getter and setter, so any field may be null.
 */
package com.calvatia.ringing.flashlight;

public class  DataAppList
{

    /**
     * These fields are package-private, so code in this package can read them without the
     * accessors.
     */
    String App_Name,App_Package,App_Link,App_ImageLink, App_AccountLink;



    public String getApp_Name() {
        return App_Name;
    }

    public void setApp_Name(String app_Name) {
        App_Name = app_Name;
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

    public String getApp_AccountLink() {
        return App_AccountLink;
    }

    public void setApp_AccountLink(String App_AccountLink) {
        this.App_AccountLink = App_AccountLink;
    }

}
