/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

/** A row the user selected in a list. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number, String name, int rowKey) {
        this(primaryKeyValue);
        this.number = number;
        this.name = name;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getRowKey() {
        return rowKey;
    }

    @Override
    public String toString() {
        return primaryKeyValue + (number == null ? "" : " " + number);
    }

    public ListSelectedRow(Object primaryKeyValue, Boolean selected) {
        this(primaryKeyValue);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
