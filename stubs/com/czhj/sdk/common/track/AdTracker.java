// Stand-in: a small working replacement of the outside common library's tracking record (com.czhj), written from its callers.
package com.czhj.sdk.common.track;

/**
 * One tracking url to fire for an event of a request, with its retry budget.
 */
public class AdTracker {

    public enum MessageType {
        TOBID_TRACKING_URL
    }

    private final MessageType messageType;
    private final String url;
    private final String event;
    private final String requestId;
    private final long createTime = System.currentTimeMillis();
    private Integer retryNum;
    private String extInfo;

    public AdTracker(MessageType messageType, String url, String event, String requestId) {
        this.messageType = messageType;
        this.url = url;
        this.event = event;
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public String getEvent() {
        return event;
    }

    public String getRequest_id() {
        return requestId;
    }

    long getCreateTime() {
        return createTime;
    }

    Integer getRetryNum() {
        return retryNum;
    }

    public void setRetryNum(Integer retryNum) {
        this.retryNum = retryNum;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }
}
