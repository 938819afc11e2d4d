/** Stand-in for Baichuan's AlibcTaokeParams (not served). */
package com.alibaba.alibcprotocol.param;

public class AlibcTaokeParams {
    public String pid;

    public AlibcTaokeParams(String pid, String unionId, String subPid) {
        this.pid = pid;
    }
}
