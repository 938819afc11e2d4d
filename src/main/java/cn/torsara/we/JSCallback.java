/*
 * Callback with separate success and error paths, each carrying an arbitrary data object.
 */
package cn.torsara.we;

public interface JSCallback {
    void success(Object data);

    void error(Object data);
}
