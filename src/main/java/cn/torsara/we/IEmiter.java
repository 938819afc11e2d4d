/*
 * Receiver of the string data that EmitManager.emit passes to each registered emitter.
 */
package cn.torsara.we;

public interface IEmiter {
    void emit(String data);
}
