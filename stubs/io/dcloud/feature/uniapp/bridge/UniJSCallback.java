/** Stand-in for uni-app's UniJSCallback (not served). */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
