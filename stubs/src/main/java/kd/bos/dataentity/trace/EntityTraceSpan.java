/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** A span of the platform's tracing; the stand-in keeps its tags and traces nothing in real time. */
public class EntityTraceSpan implements AutoCloseable {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
    }
}
