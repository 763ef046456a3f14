/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bd.log.api.model.BDLogInfo;

/** Business-data logs, kept in memory to be read. */
public class BDLogHelper {
    private static final List<BDLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addBDLog(BDLogInfo info) {
        LOGS.add(info);
    }

    public static synchronized List<BDLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
