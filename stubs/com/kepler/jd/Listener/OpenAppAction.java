/** Stand-in callback for JD Kepler's page opening (not served): 0 opened, 3 no app. */
package com.kepler.jd.Listener;

public interface OpenAppAction {
    void onStatus(int status, String url);
}
