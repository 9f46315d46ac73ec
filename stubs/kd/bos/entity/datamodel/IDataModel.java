// Stand-in for the host platform's form data model interface.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryName);

    void deleteEntryData(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void setValue(String propName, Object value, int row);

    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    boolean getDataChanged();
}
