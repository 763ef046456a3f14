/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

/** A batch of business-data log records of one kind. */
public class BDLogInfo {
    private final String type;
    private final List<Map<String, Object>> records;
    private final boolean async;

    public BDLogInfo(String type, List<Map<String, Object>> records, boolean async) {
        this.type = type;
        this.records = records;
        this.async = async;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }
}
