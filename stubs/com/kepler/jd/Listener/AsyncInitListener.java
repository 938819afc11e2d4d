/** Stand-in for JD Kepler's AsyncInitListener (not served). */
package com.kepler.jd.Listener;

public interface AsyncInitListener {
    void onSuccess();

    void onFailure(String reason);
}
