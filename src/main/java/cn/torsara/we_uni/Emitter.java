/*
 * Receives a named event with any payload; Q2gWebview reports its page events through it.
 */
package cn.torsara.we_uni;

public interface Emitter {
	void emit(String event, Object detail);
}
