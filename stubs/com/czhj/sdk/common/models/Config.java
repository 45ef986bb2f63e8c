// Stand-in: a small working replacement of the outside common library's config holder (com.czhj), written from its callers.
package com.czhj.sdk.common.models;

/**
 * The library-side copy of the settings that the SDK's remote config hands down.
 */
public class Config {

    private static final Config instance = new Config();

    private volatile boolean debug;
    private volatile boolean disableBootMark;
    private volatile boolean oaidApiDisabled;
    private volatile int disableUpOaid;
    private volatile String logUrl;
    private volatile int sendLogInterval;
    private volatile int maxSendLogRecords;
    private volatile boolean logEncrypted;

    private Config() {
    }

    public static Config sharedInstance() {
        return instance;
    }

    public void update(boolean debug, boolean disableBootMark, boolean oaidApiDisabled, int disableUpOaid,
                       String logUrl, int sendLogInterval, int maxSendLogRecords, boolean logEncrypted) {
        this.debug = debug;
        this.disableBootMark = disableBootMark;
        this.oaidApiDisabled = oaidApiDisabled;
        this.disableUpOaid = disableUpOaid;
        this.logUrl = logUrl;
        this.sendLogInterval = sendLogInterval;
        this.maxSendLogRecords = maxSendLogRecords;
        this.logEncrypted = logEncrypted;
    }
}
