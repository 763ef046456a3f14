/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The log of an import: the errors by row, and how many rows failed and were counted. */
public class ImportLogger {
    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();
    private int failed;
    private int totalRows;

    public ImportLogger log(Integer row, String message) {
        errors.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger log(Integer row, Throwable t) {
        return log(row, String.valueOf(t));
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public void signTotalRow(int rows) {
        totalRows += rows;
    }

    public Map<Integer, List<String>> getErrors() {
        return errors;
    }
}
