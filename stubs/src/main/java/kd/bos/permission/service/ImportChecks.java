/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/** The checks the permission imports share: a value given, and found among those stored. */
final class ImportChecks {
    private ImportChecks() {
    }

    /** Whether the value is given and found; a row failing either gets its error. */
    static boolean known(PermCheckResp resp, int row, String value, Map<String, ?> known, String label) {
        if (value == null || value.isEmpty()) {
            resp.fail(row, String.format(ResManager.loadKDString("“%1$s”不能为空。", "ImportChecks_0",
                    "bos-permission-business"), label));
            return false;
        }
        if (known == null || !known.containsKey(value)) {
            resp.fail(row, String.format(ResManager.loadKDString("%1$s“%2$s”不存在。", "ImportChecks_1",
                    "bos-permission-business"), label, value));
            return false;
        }
        return true;
    }

    /** Fails a row that repeats an earlier one (the same key). */
    static void unique(PermCheckResp resp, int row, String key, Map<String, Integer> seen) {
        Integer first = seen.putIfAbsent(key, row);
        if (first != null) {
            resp.fail(row, String.format(ResManager.loadKDString("与第%1$s行重复。", "ImportChecks_2",
                    "bos-permission-business"), first));
        }
    }
}
