/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** A bill read from an import file: the rows it spans and its data (a reference as {"importprop": p, p: value}). */
public class ImportBillData {
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, int endIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
