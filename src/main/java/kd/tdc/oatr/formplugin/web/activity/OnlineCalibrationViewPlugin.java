/*
 * Drives an online calibration list page that switches between a card view and the bill list
 * control billlistap. On the first data bind it hides the list, records cardview as current in the
 * page cache and loads review activity information through the form service. An updateMenu client
 * event picks list or card, caches the choice and runs the changetab operation, carrying the view
 * key as an operation option variable. After the operation succeeds, afterDoOperation reads that
 * key back to show or hide the list. Refreshing the list view is deferred through a refresh client
 * callback.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService;

/**
 *
 * 在线校准列表插件
 */
public class OnlineCalibrationViewPlugin extends HRDataBaseList {

    private static final String OPTION_VIEW_KEY = "viewKey";
    private static final String OP_CHANGE_TAB = "changetab";

    /**
     * 绑定数据后处理事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OnlineCalibrationFormService onlineCalibrationFormService = new OnlineCalibrationFormService();
        // The cached flag limits setup to the first bind of this page, because later binds return
        // here before doing anything.
        String isInitView = this.getPageCache().get("isInitView");
        if (HRStringUtils.equals(isInitView, "1")) {
            return;
        }
        this.getPageCache().put("currentView", "cardview");
        this.getView().setVisible(Boolean.FALSE, new String[]{"billlistap"});
        onlineCalibrationFormService.setReviewActivityInfo(this);
        this.getPageCache().put("isInitView", "1");
    }


    /**
     * 自定义事件处理
     *
     * @param eventArgs 自定义事件参数
     */
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();
        String eventArgString = eventArgs.getEventArgs();
        if (HRStringUtils.equals(eventName, "updateMenu")) {
            // The event payload is a JSON object whose "menu" value chooses the view; any value
            // other than "list", including a missing one, selects the card view.
            Map<String, String> updateMenuMap = SerializationUtils.fromJsonString(eventArgString, Map.class);
            String menuKey = updateMenuMap.get("menu");
            OperateOption option = OperateOption.create();
            if (HRStringUtils.equals(menuKey, "list")) {
                option.setVariableValue(OPTION_VIEW_KEY, "listview");
                this.getPageCache().put("currentView", "listview");
            } else {
                option.setVariableValue(OPTION_VIEW_KEY, "cardview");
                this.getPageCache().put("currentView", "cardview");
            }
            // The switch is carried out as an operation, so the visibility change in
            // afterDoOperation happens only when changetab succeeds.
            this.getView().invokeOperation(OP_CHANGE_TAB, option);
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        String name = event.getName();
        // This refresh callback is queued when switching to the list view, so the list reloads
        // after the client has made it visible.
        if (HRStringUtils.equals(name, "refresh")) {
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals(operateKey, OP_CHANGE_TAB)) {
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = source.getOption();
            // An option without the key yields "", which matches neither view and changes nothing.
            String viewKey = option.getVariableValue(OPTION_VIEW_KEY, "");
            if (HRStringUtils.equals(viewKey, "cardview")) {
                // The card view hides the list but still refreshes it right away.
                this.getView().setVisible(Boolean.FALSE, new String[]{"billlistap"});
                BillList billList = this.getView().getControl("billlistap");
                billList.refresh();
                return;
            }
            if (HRStringUtils.equals(viewKey, "listview")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"billlistap"});
                this.getView().addClientCallBack("refresh");
            }
        }

    }
}
