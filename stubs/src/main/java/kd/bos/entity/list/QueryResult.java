/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** What a list's last query gave: the row count and the rows. */
public class QueryResult {
    private int dataCount;
    private DynamicObjectCollection collection;

    public int getDataCount() {
        return dataCount;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    private int billDataCount;

    /** How many rows the list's query finds in all. */
    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
