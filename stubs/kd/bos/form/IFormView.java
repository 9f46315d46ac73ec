// Stand-in for the host platform's form view interface.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void addClientCallBack(String name);

    void sendFormAction(IFormView view);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();
}
