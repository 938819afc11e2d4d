/*
 * Runs NDStool's DNS-SD register, browse and stop over the shared in-process registry, and reads
 * the browse results back as emitted events. Each found service is "nsd:" and its type, then
 * host:port/name on the next line, with the host shown without the resolver's final dot.
 */
package cn.torsara.we.tools;

import static org.junit.Assert.assertEquals;

import cn.torsara.we.EmitManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NDStoolTest {
    final List<String> events = new ArrayList<>();

    List<String> browse(NDStool nds) {
        events.clear();
        nds.bonjourFind("_cam._tcp");
        nds.bonjourFind("_cam._tcp");
        // Registry callbacks are posted to the main looper, so nothing is emitted until it is
        // idled. Sorting then removes any dependence on posting order.
        ShadowLooper.idleMainLooper();
        events.sort(null);
        return new ArrayList<>(events);
    }

    @Test
    public void registrationsAreKeyedByNameAndPortAndStoppedByKey() {
        EmitManager.setEmiter("uni", events::add);
        NDStool nds = new NDStool();
        nds.initData(RuntimeEnvironment.getApplication());
        List<Integer> registered = new ArrayList<>();
        nds.bonjourBind("cam", 1001, "_cam._tcp", registered::add);
        // The name cam is taken already, so this registration is listed as "cam (2)". Each success
        // passes 1 to the callback.
        nds.bonjourBind("cam", 1002, "_cam._tcp", registered::add);
        // One browse a type: the second find adds no events.
        assertEquals(List.of("nsd:_cam._tcp\nlocalhost:1001/cam", "nsd:_cam._tcp\nlocalhost:1002/cam (2)"), browse(nds));
        assertEquals(List.of(1, 1), registered);

        nds.stop("cam:1001");
        // Stopping the browse by its type lets the next find start a fresh one that reports what
        // is still registered.
        nds.stop("_cam._tcp");
        assertEquals(List.of("nsd:_cam._tcp\nlocalhost:1002/cam (2)"), browse(nds));

        nds.stop("");
        assertEquals(List.of(), browse(nds));
        nds.stop(null);
    }
}
