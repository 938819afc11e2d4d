/*
 * A one-method lookup from key to value; Q2gWebview treats a null result as no answer.
 */
package cn.torsara.we_uni;

public interface ValueGetter<K, V> {
	V get(K k);
}
