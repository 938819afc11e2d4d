/** Stand-in for JD Kepler's KeplerAttachParameter (not served); empty. */
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
