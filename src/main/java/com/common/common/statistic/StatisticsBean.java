/*
 * Plain holder for one event's fields. The types are boxed so each can be null; StatisticsDbHelper
 * stores null as NULL and reads it back as null. A null upid marks the row as unsent.
 */
package com.common.common.statistic;

/**
 * One recorded event: a row of the statistics table and an element of a batch's data.
 */
public class StatisticsBean {
    /**
     * Random for each event, from CommonUtil.getEventKey. It is also the table's primary key, so
     * saving the bean again replaces its row.
     */
    private String uuid;
    // The batch that the row was last sent in; null until then.
    private String upid;
    private String event;
    private String label;
    // Seconds.
    private Long tstamp;
    // yyyyMMdd
    private String date;
    /**
     * The pending and failed queries select rows by this value; the tests use status 1.
     */
    private Integer status;
    private String ver;
    /**
     * A count of 2 and a 300 ms duration for the same event and label merge into times 3 and du
     * 300, as the tests check.
     */
    private Integer times;
    // Milliseconds.
    private Long du;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUpid() {
        return upid;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getTstamp() {
        return tstamp;
    }

    public void setTstamp(Long tstamp) {
        this.tstamp = tstamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public Integer getTimes() {
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }

    public Long getDu() {
        return du;
    }

    public void setDu(Long du) {
        this.du = du;
    }
}
