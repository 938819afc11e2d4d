/*
 * Checks how ITool turns a JSON array from a page into the argument list of a reflected method,
 * and how it sorts We functions by their parameters. The first test feeds a method whose twelve
 * parameters cover each handled type and reads back each slot. The second looks up three We
 * functions by name.
 */
package cn.torsara.we.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.ValueCallback;

import cn.torsara.we.JSCallback;
import cn.torsara.we.We;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IToolTest {
    public static void sample(int i, ValueCallback<Object> cb, long l, double d, boolean b, Context c, String s,
                              String missing, String[] arr, JSONObject o, JSONArray a, JSCallback js) {
    }

    @Test
    public void makeParamsFillsEachParameterByItsType() throws Exception {
        Method m = null;
        // getMethods lists only public methods, so sample must stay public for this loop to find
        // it.
        for (Method x : IToolTest.class.getMethods()) if (x.getName().equals("sample")) m = x;
        ValueCallback<Object> cb = v -> { };
        // There are nine JSON values for twelve parameters. The callback and Context slots take no
        // element, so 12, the fifth value, lands in the String s, and the JSCallback slot gets
        // none.
        JSONArray js = new JSONArray("[4278190080, 4294967296, 1.5, true, 12, null, [\"p\", 3], {\"k\": 1}, [9]]");
        Object[] v = ITool.makeParams(m, js, cb);
        assertEquals(12, v.length);
        // 4278190080 is 0xff000000, which does not fit an int, so the int slot holds the same 32
        // bits, -16777216.
        assertEquals(0xff000000, v[0]);
        assertSame(cb, v[1]);
        assertEquals(4294967296L, v[2]);
        assertEquals(1.5, v[3]);
        assertEquals(true, v[4]);
        assertEquals("12", v[6]);
        assertNull(v[7]);
        // Elements of a string array are turned into text, so 3 becomes "3".
        assertArrayEquals(new String[]{"p", "3"}, (String[]) v[8]);
        assertEquals(1, ((JSONObject) v[9]).getInt("k"));
        assertEquals(9, ((JSONArray) v[10]).getInt(0));
        assertNull(v[11]);
    }

    @Test
    public void callbackAndServiceFunctionsAreToldByTheirParameters() {
        assertTrue(ITool.isCallbackMethod(We.getMethod("wsStart")));
        assertFalse(ITool.isServiceFunction(We.getMethod("wsStart")));
        assertTrue(ITool.isServiceFunction(We.getMethod("getScreenCapture")));
        assertFalse(ITool.isCallbackMethod(We.getMethod("addFlags")) || ITool.isServiceFunction(We.getMethod("addFlags")));
    }
}
