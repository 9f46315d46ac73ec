/*
 * Backs a popup form in which a calibrated person is recommended into talent pools, with a reason
 * for each pool. preOpenForm decides whether the form may open at all and then fixes it as
 * editable or read-only. afterBindData loads the recommendations passed in by the caller. The add
 * operation opens a talent pool list, and its selection comes back through closedCallBack to be
 * merged into the entry. Confirm returns the entry to the parent and closes. Before add, delete or
 * confirm runs, beforeDoOperation re-reads the review status and the calibration record so an
 * operation cannot run against a stopped or missing record.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.ReviewPermUtils;

public class OnlineCalibrationRecTalentPoolPlugin extends HRDynamicFormBasePlugin {

    /**
     * Key of the label control that shows the recommended person's name.
     */
    private static final String RECOMMENDED_PERSON = "recommendedperson";

    /**
     * The add operation key is also used as the close-callback action id, which lets
     * closedCallBack recognise the talent pool list's return.
     */
    private static final String RECTALENTPOOL_ADD = "rectalentpool_add";

    private static final String RECTALENTPOOL_DEL = "rectalentpool_del";

    private static final String RECTALENTPOOL_CONFIRM = "rectalentpool_confirm";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Created up front because it serves both the data-rule existence check and the later
        // record load.
        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        // 校验是否具备查看权限
        boolean isHasViewPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "4ETAB2JV1G2V");
        // Cancelling with a message stops the form from opening, so no later check runs for a user
        // without the view permission.
        if (!isHasViewPerm) {
            args.setCancel(true);
            args.setCancelMessage(ReviewPermUtils.getInstance().getNoPermTip(
                    ResManager.loadKDString("在线校准", "OnlineCalibrationRecTalentPoolPlugin_0", "tdc-oatr-formplugin", new Object[0]),
                    ResManager.loadKDString("推荐至储备池（查看）", "OnlineCalibrationRecTalentPoolPlugin_1", "tdc-oatr-formplugin", new Object[0])));
            return;
        }
        // When a data rule comes back, the record must satisfy it together with its own id; a null
        // result skips the existence check.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "oatr", "oatr_onlinecalibration", "4ETAB2JV1G2V");
        BaseShowParameter formShowParameter = (BaseShowParameter) args.getFormShowParameter();
        // The primary key is read through toString and parsed, so the show parameter must carry a
        // numeric id.
        Long onlineCalibrationId = Long.parseLong(formShowParameter.getPkId().toString());
        // 校验是否有查看权限
        if (dataRuleFilter != null) {
            boolean exists = onlineCalibrationQueryService.isExists(new QFilter[]{dataRuleFilter, new QFilter("id", "=", onlineCalibrationId)});
            if (!exists) {
                args.setCancelMessage(ResManager.loadKDString("不能查看推荐至储备池信息。您没有“在线校准”“推荐至储备池（查看）”的数据规则权限。",
                        "OnlineCalibrationRecTalentPoolPlugin_2", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // The caller must supply activityId and person.id as custom params; both are parsed as
        // longs to locate the review object.
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Long activityId = Long.parseLong(customParams.get("activityId").toString());
        Long personId = Long.parseLong(customParams.get("person.id").toString());
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // Only the reviewstatus field is loaded for the review object keyed by activity and
        // person.
        DynamicObject reviewObject = reviewObjectQueryService.getReviewObject("reviewstatus", activityId, personId);
        String reviewStatus = reviewObject.getString("reviewstatus");
        // A review object whose review was stopped cannot be opened at all, not even read-only.
        if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.STOP_REVIEW.getCode())) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("盘点对象已终止盘点，无法继续操作。", "OnlineCalibrationHelper_1", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        DynamicObject onlineCalibration = onlineCalibrationQueryService.getOnlineCalibrationById(onlineCalibrationId);
        if (HRObjectUtils.isEmpty(onlineCalibration)) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("校准人员不存在，无法继续操作。", "OnlineCalibrationHelper_2", "tdc-oatr-formplugin", new Object[0]));
            return;
        }

        // The form is editable only when all four conditions hold. For example, pageStatus "edit",
        // the second permission item granted, session status GOING and review status GOING_CHECK
        // give EDIT. The same inputs with any other session status give VIEW.
        String pageStatus = (String) formShowParameter.getCustomParam("pageStatus");
        String calibrateStatus = onlineCalibration.getString("calibratesession.calibratestatus");
        boolean isHasEditPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "4ETAC5XC8KX2");
        if (HRStringUtils.equals(pageStatus, "edit") && isHasEditPerm && (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())) &&
                (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode()) ||
                        HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode()))) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // The bound record must have a person, whose name is copied into the label.
        Label recommendedPersonLabel = this.getView().getControl(RECOMMENDED_PERSON);
        DynamicObject person = this.getModel().getDataEntity().getDynamicObject("person");
        recommendedPersonLabel.setText(person.getString("name"));
        // The caller passes existing recommendations as maps holding "id" and "reason"; when the
        // list is non-empty it replaces whatever the entry held.
        List<Map<String, String>> recTalentPools = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("entryentity_rectalentpool");
        if (CollectionUtils.isNotEmpty(recTalentPools)) {
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entryentity_rectalentpool");
            // Rows are created in one batch and filled by index, so row i receives map i.
            int[] entryRows = dataModel.batchCreateNewEntryRow("entryentity_rectalentpool", recTalentPools.size());
            // Wrapping the assignments in beginInit/endInit and then clearing the changed flag
            // makes the loaded values count as initial data, not as user edits.
            dataModel.beginInit();
            for (int i = 0; i < entryRows.length; i++) {
                int entryRow = entryRows[i];
                Map<String, String> recTalentPool = recTalentPools.get(i);
                dataModel.setValue("talentpool", recTalentPool.get("id"), entryRow);
                dataModel.setValue("reason", recTalentPool.get("reason"), entryRow);
            }
            dataModel.endInit();
            dataModel.setDataChanged(false);
        }
        // The entry is redrawn even when nothing was passed in.
        this.getView().updateView("entryentity_rectalentpool");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the three talent pool operations are checked; every other operation passes through
        // untouched.
        if (HRStringUtils.equals(operateKey, RECTALENTPOOL_ADD) || HRStringUtils.equals(operateKey, RECTALENTPOOL_DEL) ||
                HRStringUtils.equals(operateKey, RECTALENTPOOL_CONFIRM)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The ids are taken from the bound record rather than the show parameters, and the
            // review status is read fresh because it may have changed since the form opened.
            Long activityId = dataEntity.getLong("reviewactivity.id");
            Long personId = dataEntity.getLong("person.id");
            Long onlineCalibrationId = dataEntity.getLong("id");
            ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
            DynamicObject reviewObject = reviewObjectQueryService.getReviewObject("reviewstatus", activityId, personId);
            String reviewStatus = reviewObject.getString("reviewstatus");
            IFormView formView = this.getView();
            // Errors are shown on the parent view, and the parent is told to run its refreshData
            // callback. sendFormAction pushes those queued parent actions to the client along with
            // this response.
            IFormView parentView = formView.getParentView();
            boolean isStopReviewStatus = HRStringUtils.equals(reviewStatus, ObjectStatusEnum.STOP_REVIEW.getCode());
            boolean isActivityStopStatus = HRStringUtils.equals(reviewStatus, ObjectStatusEnum.ACTIVITY_STOP.getCode());
            // Unlike preOpenForm, this check also blocks on ACTIVITY_STOP. STOP_REVIEW shows the
            // review-object message and ACTIVITY_STOP shows the activity message.
            if (isStopReviewStatus || isActivityStopStatus) {
                parentView.showErrorNotification(isStopReviewStatus ?
                        ResManager.loadKDString("盘点对象已终止盘点，无法继续操作。", "OnlineCalibrationHelper_1", "tdc-oatr-formplugin", new Object[0]) :
                        ResManager.loadKDString("盘点活动已终止，无法继续操作。", "OnlineCalibrationHelper_3", "tdc-oatr-formplugin", new Object[0]));
                parentView.addClientCallBack("refreshData");
                formView.sendFormAction(parentView);
                args.setCancel(true);
                return;
            }

            OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
            DynamicObject onlineCalibration = onlineCalibrationQueryService.getOnlineCalibrationById(onlineCalibrationId);
            // A calibration record that no longer exists takes the same notify-and-cancel path. No
            // return is needed because nothing follows.
            if (HRObjectUtils.isEmpty(onlineCalibration)) {
                parentView.showErrorNotification(ResManager.loadKDString("校准人员不存在，无法继续操作。", "OnlineCalibrationHelper_2", "tdc-oatr-formplugin", new Object[0]));
                parentView.addClientCallBack("refreshData");
                formView.sendFormAction(parentView);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        PermissionExternalService permissionExternalService = new PermissionExternalService();
        OperationResult operationResult = args.getOperationResult();
        // Follow-up work runs only when the operation succeeded; a null or failed result does
        // nothing.
        if (operationResult != null && operationResult.isSuccess()) {
            IDataModel dataModel = this.getModel();
            // The entry is read once and used by both the add and confirm branches.
            DynamicObjectCollection recTalentPoolEntry = dataModel.getEntryEntity("entryentity_rectalentpool");
            IFormView formView = this.getView();
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case RECTALENTPOOL_ADD:
                    // Opens the tdcs_talentpool list for selection. Its close is routed back to
                    // closedCallBack under the add action id.
                    ListShowParameter showParameter = ShowFormHelper.createShowListForm("tdcs_talentpool", true,
                            0, true);
                    showParameter.setCloseCallBack(new CloseCallBack(this, RECTALENTPOOL_ADD));
                    ListFilterParameter listFilterParameter = new ListFilterParameter();
                    // Only enabled pools are listed, further narrowed by the data rule for the
                    // talentpool property of oatr_onlinecalibration when such a rule exists.
                    QFilter filter = new QFilter("enable", "=", "1");
                    listFilterParameter.setFilter(filter);
                    QFilter dataRuleFilter = permissionExternalService.getDataRuleForBdProp("oatr_onlinecalibration", "talentpool", "47150e89000000ac");
                    // 若对应的数据规则有过滤条件，则进行设置
                    if (dataRuleFilter != null) {
                        filter.and(dataRuleFilter);
                    }
                    // Pools already in the entry are preselected, so the returned selection is the
                    // full desired set; this is why updateRecTalentPoolEntry deletes rows that are
                    // not selected.
                    showParameter.setSelectedRows(recTalentPoolEntry.stream().map(dy -> dy.get("talentpool.id")).toArray());
                    showParameter.setListFilterParameter(listFilterParameter);
                    formView.showForm(showParameter);
                    break;
                case RECTALENTPOOL_CONFIRM:
                    // The model is marked unchanged before the form returns its data and closes
                    // itself.
                    dataModel.setDataChanged(false);
                    Map<String, Object> returnData = new HashMap<>(16);
                    // person.id goes back as a string so the parent can match the result to its
                    // person.
                    returnData.put("person.id", dataModel.getDataEntity().getString("person.id"));
                    // An empty entry sends null under the entry key rather than an empty list.
                    // Otherwise each row becomes a TalentPoolInfo built from pool id, pool name
                    // and reason.
                    List<TalentPoolInfo> recTalentPools = null;
                    if (!recTalentPoolEntry.isEmpty()) {
                        recTalentPools = recTalentPoolEntry.stream().map(recTalentPool -> new
                                TalentPoolInfo(recTalentPool.getString("talentpool.id"),
                                recTalentPool.getString("talentpool.name"), recTalentPool.getString("reason"))).collect(Collectors.toList());
                    }
                    returnData.put("entryentity_rectalentpool", recTalentPools);
                    formView.returnDataToParent(returnData);
                    formView.close();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, RECTALENTPOOL_ADD)) {
            Object returnData = event.getReturnData();
            // Any other return value, including null, leaves the entry untouched.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
                updateRecTalentPoolEntry(selectedRowCollection);
            }
        }
    }

    /**
     * Merges the list selection into the entry. Rows whose pool was deselected are removed, rows
     * still selected keep their reason, and newly selected pools are appended. For example, with
     * an entry holding pools 1, 2 and 3 and a selection of 2 and 4: rows 0 and 2 are deleted, pool
     * 2 stays, and pool 4 is added with no reason.
     */
    private void updateRecTalentPoolEntry(ListSelectedRowCollection selectedRowCollection) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // Primary keys are converted to Long through their text, so contains and removeAll compare
        // against the Long ids read from the entry.
        List<Long> pkIds = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection recTalentPoolEntry = dataModel.getEntryEntity("entryentity_rectalentpool");
        List<Integer> deleteRows = new ArrayList<>(recTalentPoolEntry.size());
        List<Long> newRecTalentPoolIds = new ArrayList<>(pkIds);
        // With an empty entry every selected pool becomes a new row, filled inside
        // beginInit/endInit like the initial load.
        if (recTalentPoolEntry.isEmpty()) {
            // 首次添加
            int[] entryRows = dataModel.batchCreateNewEntryRow("entryentity_rectalentpool", newRecTalentPoolIds.size());
            dataModel.beginInit();
            for (int i = 0; i < entryRows.length; i++) {
                dataModel.setValue("talentpool", newRecTalentPoolIds.get(i), entryRows[i]);
            }
            dataModel.endInit();
        } else {
            List<Long> recTalentPoolIds = new ArrayList<>(recTalentPoolEntry.size());
            // A single pass collects every existing pool id and records the index of each row
            // whose pool is no longer selected.
            for (int i = 0; i < recTalentPoolEntry.size(); i++) {
                DynamicObject dy = recTalentPoolEntry.get(i);
                long talentPoolId = dy.getLong("talentpool.id");
                recTalentPoolIds.add(talentPoolId);
                if (!pkIds.contains(talentPoolId)) {
                    // 选择列表里不存在，将其删除
                    deleteRows.add(i);
                }
            }
            // 先删除对应的记录
            if (CollectionUtils.isNotEmpty(deleteRows)) {
                // All indices are gathered before one delete call, so earlier deletions cannot
                // shift the positions of later ones.
                dataModel.deleteEntryRows("entryentity_rectalentpool", deleteRows.stream().mapToInt(idx -> idx).toArray());
            }
            // 再去除已有的记录，剩下的为本次需要添加的记录
            newRecTalentPoolIds.removeAll(recTalentPoolIds);
            if (newRecTalentPoolIds.size() > 0) {
                int[] entryRows = dataModel.batchCreateNewEntryRow("entryentity_rectalentpool", newRecTalentPoolIds.size());
                // New rows get only their pool; the reason stays empty for the user to fill in.
                for (int i = 0; i < entryRows.length; i++) {
                    dataModel.setValue("talentpool", newRecTalentPoolIds.get(i), entryRows[i]);
                }
            }
            // The entry cache is refreshed after the deletions and additions so the model reflects
            // the changed rows.
            dataModel.updateEntryCache(recTalentPoolEntry);
        }
        this.getView().updateView("entryentity_rectalentpool");
    }


}
