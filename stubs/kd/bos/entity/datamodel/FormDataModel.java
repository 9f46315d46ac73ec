// Stand-in for the host platform's form data model over one data entity; the form metadata says
// which entry holds a field and which entity a base-data field refers to.
package kd.bos.entity.datamodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormDataModel extends AbstractFormDataModel {
    private final String entityName;
    private final DynamicObject dataEntity;
    private boolean init;
    private boolean dataChanged;

    public FormDataModel(String entityName, DynamicObject dataEntity) {
        this.entityName = entityName;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        changed();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = rows.size();
            rows.add(new DynamicObject(entryName));
        }
        changed();
        return indices;
    }

    @Override
    public void setValue(String propName, Object value, int row) {
        String entryName = FormView.meta(entityName + ".field." + propName);
        DynamicObject target = entryName == null ? dataEntity : getEntryEntity(entryName).get(row);
        String baseDataEntity = FormView.meta(entityName + ".basedata." + propName);
        Object stored = value;
        if (baseDataEntity != null && value != null) {
            stored = new HRBaseServiceHelper(baseDataEntity).loadDynamicObject(new QFilter[]{new QFilter("id", "=", value)});
        }
        target.set(propName, stored);
        changed();
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryName);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        changed();
    }

    /** The stand-in keeps no row cache apart from the data entity, so the rows just count as changed. */
    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        changed();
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
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    private void changed() {
        if (!init) {
            dataChanged = true;
        }
    }
}
