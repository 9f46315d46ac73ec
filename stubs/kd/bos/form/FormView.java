// Stand-in for the host platform's form view: a form open in the host, with its plugins, model,
// controls and page cache. Client callbacks wait until the current request is answered.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormView implements IFormView {
    private static final Properties METADATA = new Properties();

    static {
        try (InputStream in = FormView.class.getResourceAsStream("/forms.properties")) {
            METADATA.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final FormView parentView;
    private final FormView root;
    private final FormShowParameter showParameter;
    private final IPageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, int[]> selectedEntryRows = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> sentCallBacks = new ArrayList<>();
    private final List<Map.Entry<FormView, String>> clientQueue = new ArrayList<>();
    private int requestDepth;
    private IDataModel model;
    private FormView childView;
    private Object returnData;
    private boolean closed;

    private FormView(FormView parentView, FormShowParameter showParameter) {
        this.parentView = parentView;
        this.root = parentView == null ? this : parentView.root;
        this.showParameter = showParameter;
    }

    /** The form metadata value under a key, or null. */
    public static String meta(String key) {
        return METADATA.getProperty(key);
    }

    /** Opens a root page, as the user does from the host's menu; null when a plugin refuses it. */
    public static FormView openRoot(FormShowParameter parameter) {
        return open(null, parameter);
    }

    private static FormView open(FormView parent, FormShowParameter parameter) {
        // Custom params travel through the client as JSON.
        parameter.setCustomParams(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(parameter.getCustomParams()), Map.class));
        FormView view = new FormView(parent, parameter);
        String formId = parameter.getFormId();
        String pluginNames = parameter instanceof ListShowParameter ? null : meta(formId + ".plugins");
        for (String className : pluginNames == null ? new String[0] : pluginNames.split(",")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(className.trim());
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view, parameter);
        view.plugins.forEach(plugin -> plugin.preOpenForm(args));
        if (args.isCancel()) {
            if (parent != null) {
                parent.showErrorNotification(args.getCancelMessage());
            }
            return null;
        }
        String controlPrefix = formId + ".control.";
        for (String key : METADATA.stringPropertyNames()) {
            if (key.startsWith(controlPrefix)) {
                view.controls.put(key.substring(controlPrefix.length()), newInstance(meta(key)));
            }
        }
        String entityName = METADATA.getProperty(formId + ".entity", formId);
        Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        DynamicObject dataEntity = pkId == null ? new DynamicObject(entityName)
                : new HRBaseServiceHelper(entityName).loadDynamicObject(new QFilter[]{new QFilter("id", "=", pkId)});
        view.model = new FormDataModel(entityName, dataEntity);
        view.bindData();
        return view;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    private <T> T request(Supplier<T> action) {
        root.requestDepth++;
        try {
            return action.get();
        } finally {
            if (--root.requestDepth == 0) {
                root.deliver(null);
            }
        }
    }

    /** The client calls back the queued names of one view, or of all views when target is null. */
    private void deliver(FormView target) {
        for (int i = 0; i < clientQueue.size(); ) {
            Map.Entry<FormView, String> callBack = clientQueue.get(i);
            FormView view = callBack.getKey();
            if (target != null && view != target) {
                i++;
                continue;
            }
            clientQueue.remove(i);
            view.sentCallBacks.add(callBack.getValue());
            ClientCallBackEvent event = new ClientCallBackEvent(view, callBack.getValue());
            view.plugins.forEach(plugin -> plugin.clientCallBack(event));
        }
    }

    /** Binds the model's data to the page: afterBindData of each plugin. */
    public void bindData() {
        request(() -> {
            EventObject event = new EventObject(this);
            plugins.forEach(plugin -> plugin.afterBindData(event));
            return null;
        });
    }

    /** The client fires a custom event on this page. */
    public void customEvent(String eventName, String eventArgs) {
        request(() -> {
            CustomEventArgs args = new CustomEventArgs(this, eventName, eventArgs);
            plugins.forEach(plugin -> plugin.customEvent(args));
            return null;
        });
    }

    /** The user selects rows of an entry. */
    public void selectEntryRows(String entryName, int... rows) {
        selectedEntryRows.put(entryName, rows);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return request(() -> {
            FormOperate operate = new FormOperate(operateKey, option);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            plugins.forEach(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return new OperationResult(false);
            }
            String entryName = meta(showParameter.getFormId() + ".deleteentry." + operateKey);
            if (entryName != null) {
                int[] rows = selectedEntryRows.remove(entryName);
                ((AbstractFormDataModel) model).deleteEntryRows(entryName, rows == null ? new int[0] : rows);
            }
            OperationResult result = new OperationResult(true);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            plugins.forEach(plugin -> plugin.afterDoOperation(after));
            return result;
        });
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        request(() -> childView = open(this, parameter));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        request(() -> {
            closed = true;
            CloseCallBack closeCallBack = showParameter.getCloseCallBack();
            if (closeCallBack != null) {
                closeCallBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, closeCallBack.getActionId(), returnData));
            }
            return null;
        });
    }

    @Override
    public void addClientCallBack(String name) {
        root.clientQueue.add(new SimpleEntry<>(this, name));
    }

    @Override
    public void sendFormAction(IFormView view) {
        root.deliver((FormView) view);
    }

    @Override
    public void showErrorNotification(String message) {
        // The message is only added to the list that getNotifications returns, whereas the
        // platform shows it to the user on the client.
        notifications.add(message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // Visibility is only recorded for isVisible to read back, where a key never set reads
            // as visible, whereas the platform sends the change to the client to show or hide the
            // controls.
            this.visible.put(key, visible);
        }
    }

    /** The stand-in has no client that draws, so there is nothing to redraw. */
    @Override
    public void updateView(String key) {
    }

    /** The rows a list page shows: its entity's rows that pass its filter. */
    public DynamicObject[] getListRows() {
        QFilter filter = ((ListShowParameter) showParameter).getListFilterParameter().getFilter();
        return new HRBaseServiceHelper(showParameter.getFormId()).loadDynamicObjectArray(filter == null ? new QFilter[0] : new QFilter[]{filter});
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getSentCallBacks() {
        return sentCallBacks;
    }

    /** The form that the last showForm opened, null when it was refused. */
    public FormView getChildView() {
        return childView;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }
}
