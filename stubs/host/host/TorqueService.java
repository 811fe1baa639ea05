// Stand-in for Torque's remote service: holds the values that are set on it.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.prowl.torque.remote.ITorqueService;

public class TorqueService extends ITorqueService.Stub {
    public final Map<String, Float> values = new LinkedHashMap<>();

    @Override
    public void setValue(String name, float value) {
        values.put(name, value);
    }

    @Override
    public String[] getNames() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public float getValue(String name) {
        return values.getOrDefault(name, 0f);
    }
}
