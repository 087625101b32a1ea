/*
 * Holder for one account row, read and written by UserDao: the all-fields constructor takes values
 * in the table's column order, and the setters let readEntity refill an existing instance.
 */
package com.zennetra.photos.bean;

/**
 * A bound account, one row of the USER table. uid is the key, so storing the same account again
 * replaces its row. expireTime and createTime are epoch milliseconds.
 */
public class User {
    /**
     * Null means the row has not been stored; UserDao leaves it unbound on insert and then sets it
     * to the new row id.
     */
    private Long uid;
    private String uname;
    private String portrait;
    private String accessToken;
    /**
     * Primitive, so it is 0 rather than null until set.
     */
    private long expireTime;
    private long createTime;

    public User() {
    }

    public User(Long uid, String uname, String portrait, String accessToken, long expireTime,
                long createTime) {
        this.uid = uid;
        this.uname = uname;
        this.portrait = portrait;
        this.accessToken = accessToken;
        this.expireTime = expireTime;
        this.createTime = createTime;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
