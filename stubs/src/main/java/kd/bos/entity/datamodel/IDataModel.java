/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);
    /** The row of the entry the user is on. */
    int getEntryCurrentRowIndex(String entryKey);

    kd.bos.entity.MainEntityType getDataEntityType();

    /** A new data entity of the form's type, replacing the one shown. */
    void createNewData();
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** The property of the key in the form's data. */
    default kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key) {
        return getDataEntity().getDynamicObjectType().getProperty(key);
    }
}
