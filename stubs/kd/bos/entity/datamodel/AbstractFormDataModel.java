// Stand-in for the host platform's base form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void deleteEntryRows(String entryName, int[] rows);

    public abstract void updateEntryCache(DynamicObjectCollection entryRows);
}
