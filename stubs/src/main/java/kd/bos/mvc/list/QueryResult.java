/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc.list;

/** What a list query found: how many rows in all. */
public class QueryResult {
    private final int billDataCount;

    public QueryResult(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public int getBillDataCount() {
        return billDataCount;
    }
}
