/** Stand-in for Baichuan's AlibcShowParams (not served); values are only kept. */
package com.alibaba.alibcprotocol.param;

public class AlibcShowParams {
    private OpenType openType;
    private String clientType;
    private String backUrl;

    public void setOpenType(OpenType openType) {
        this.openType = openType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }
}
