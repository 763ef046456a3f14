/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list: its field, caption, whether it shows, and whether it may be filtered and ordered. */
public class ListColumn implements IListColumn {
    private String key;
    private boolean visible = true;
    private LocaleString caption;
    private String fieldName;
    private String listFieldKey;
    private boolean columnFilter;
    private boolean blankFieldCanOrderAndFilter;
    private boolean columnOrder;

    public ListColumn() {
    }

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter) {
        this.blankFieldCanOrderAndFilter = blankFieldCanOrderAndFilter;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }
}
