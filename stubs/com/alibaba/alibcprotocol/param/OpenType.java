/** Stand-in for Baichuan's OpenType (not served). */
package com.alibaba.alibcprotocol.param;

public enum OpenType {
    Auto, Native, H5
}
