/*
 * Carries one upload's header and its beans. It has setters only and no getters, so its fields are
 * read only by whatever serializes it. The tests read the field names uuid, appVer, appId, pkg and
 * data as the JSON keys of an upload.
 */
package com.common.common.statistic;

import java.util.List;

/**
 * One upload to the statistics server: the app and device that send it, and the batch of beans.
 */
public class RqStatisBean {
    /**
     * The batch id, which each sent bean carries as its upid. When a batch is not accepted, the
     * resend keeps this same id, as the tests check.
     */
    private String uuid;
    /**
     * The version the beans were recorded under. The tests expect rows of an older version to go
     * in a batch of their own that carries that version.
     */
    private String appVer;
    private List<StatisticsBean> data;
    private String adId;
    private String oriChnl;
    private String appId;
    private String pkg;
    private String chnl;
    private String devType;
    private String osVer;
    private String deviceId;
    private String adrid;
    private String imei;
    private String imsi;
    private String devsn;
    private String mac;
    private String oaid;
    private String afid;
    /**
     * A primitive, so it is 0 when never set; AppConfigHelper.getFirstPlayTime gives this time in
     * seconds.
     */
    private long fstTime;
    private String installVer;
    private String proxy;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setData(List<StatisticsBean> data) {
        this.data = data;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setOriChnl(String oriChnl) {
        this.oriChnl = oriChnl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setChnl(String chnl) {
        this.chnl = chnl;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAdrid(String adrid) {
        this.adrid = adrid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setAfid(String afid) {
        this.afid = afid;
    }

    public void setFstTime(long fstTime) {
        this.fstTime = fstTime;
    }

    public void setInstallVer(String installVer) {
        this.installVer = installVer;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
}
