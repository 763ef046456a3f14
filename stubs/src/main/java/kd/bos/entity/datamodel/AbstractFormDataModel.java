/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of a form: one object of the form's entity with its entries. Setting a value tells the
 * view's plug-ins (propertyChanged), unless the model is in init mode. An entry field is set on the
 * entry's current row, the last one created, unless a row is named.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private boolean init;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;

    protected AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry that holds a field, or null for a header field. */
    public String getEntryOf(String key) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("The form has no field " + key);
    }

    private DynamicObject owner(String key, int rowIndex) {
        String entry = getEntryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex >= 0 ? rowIndex : currentRows.getOrDefault(entry, 0);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        if (key.endsWith("_id") && !hasField(key) && hasField(key.substring(0, key.length() - 3))) {
            Object ref = getValue(key.substring(0, key.length() - 3), rowIndex);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        Object oldPlain = plain(old);
        owner.set(key, value);
        Object now = owner.get(key);
        if (!Objects.equals(oldPlain, plain(now))) {
            dataChanged = true;
            if (!init && listener != null) {
                String entry = getEntryOf(key);
                int row = entry == null ? 0 : getEntryEntity(entry).indexOf(owner);
                IDataEntityProperty prop = owner.getDynamicObjectType().getProperty(key);
                listener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(row, owner, old, now)}));
            }
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row.containsProperty("fbasedataid") ? plain(row.get("fbasedataid")) : row);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged = true;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        int[] indexes = new int[vs.getRows().size()];
        int i = 0;
        for (Object[] values : vs.getRows()) {
            int row = createNewEntryRow(entryKey);
            DynamicObject obj = getEntryEntity(entryKey).get(row);
            for (int f = 0; f < vs.getFields().size(); f++) {
                obj.set(vs.getFields().get(f), values[f]);
            }
            indexes[i++] = row;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /** The entry's current row: the one last set or created, -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int rows = getEntryRowCount(entryKey);
        return rows == 0 ? -1 : Math.min(currentRows.getOrDefault(entryKey, 0), rows - 1);
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) dataEntity.getDynamicObjectType();
    }

    @Override
    public void createNewData() {
        // Only a new empty object of the same type is built here, and the current rows are reset,
        // whereas the platform's model also fills field defaults and raises the new-data events to
        // the form's plug-ins.
        dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        currentRows.clear();
    }

    /** The form holds the field (in its header or an entry); a base-data field "x" is read by its key as "x_id" too. */
    private boolean hasField(String key) {
        try {
            getEntryOf(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }
}
