/*
 * Keeps the server's latest app version details in one shared instance, created on the first
 * getInstance call.
 */
package com.quarirex.vbaby.entity;

/***
 * 获得服务器最新版本信息
 * <p>
 * 
 */
public class AppUpdateEntity {
    public static AppUpdateEntity instance;
    public String versionDesc;
    public String verson;
    public String fileName;
    public String flag = "1";

    /** 软件包具体信息 **/
    public String packPath = "";

    /**
     * Private, so other classes reach the object only through getInstance.
     */
    private AppUpdateEntity() {

    }

    public static AppUpdateEntity getInstance() {
        if (instance == null) {
            instance = new AppUpdateEntity();
        }
        return instance;
    }
}
