/*
 * Broadcasts a string to every registered IEmiter; reusing a key replaces the earlier emitter, and
 * delivery order is unspecified.
 */
package cn.torsara.we;

import java.util.HashMap;
import java.util.Map;

public class EmitManager {
    private static Map<String, IEmiter> map = new HashMap<>();

    public static void emit(String data){
        for (IEmiter value : map.values()) {
            value.emit(data);
        }
    }

    public static void setEmiter(String key,IEmiter emiter){
        map.put(key,emiter);
    }
}
