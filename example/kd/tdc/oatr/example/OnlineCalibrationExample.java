/*
 * Builds a full walk-through of the online calibration pages. seed saves a fixed set of activity,
 * session, person, calibration, review object, talent pool and configuration rows and grants the
 * current user two permission items. openListPage and openCardPage then build on those rows: the
 * list page, and a card plugin whose page cache holds the card, grid and person-to-calibration
 * maps. main switches the list page's menus, opens the recommend-to-pool popup with and without
 * permissions, adds, deletes and confirms pools, and prints the cache and the auto-saved
 * calibration after each step. seed must run before the open methods, because they load what it
 * saved, and the tests reuse seed, openCardPage and selectTalentPools in that order.
 */
package kd.tdc.oatr.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.formplugin.web.helper.OnlineCalibrationHelper;

/**
 * 在线校准示例：在宿主替身上准备数据，以用户身份打开在线校准列表页面并打印结果。
 */
public class OnlineCalibrationExample {

    /**
     * Current user id that seed sets and grants to; the tests also pass it to grant and
     * setDataRule so their permissions reach the same user.
     */
    public static final long USER_ID = 1L;

    /**
     * 准备数据：盘点活动、校准会议、两名人员的在线校准和盘点对象、三个人才池（一个停用）和配置参数，并授予当前用户权限
     */
    public static void seed() {
        // The clears run before any save, so calling seed again, as main and the tests do after
        // changing permissions or rows, rebuilds the rows and grants from this point.
        HRBaseServiceHelper.clear();
        PermissionServiceHelper.clear();
        // Set before the grants so that later checks, which read the user from RequestContext as
        // ReviewPermUtils.hasPerm does, see USER_ID.
        RequestContext.get().setCurrUserId(USER_ID);
        DynamicObject activity = save("oatr_reviewactivity", "id", 1L, "name", "2026年度人才盘点");
        // Session 11 gets status B, the code of CalibrateSessionStatusEnum.GOING.
        DynamicObject session = save("oatr_calibratesession", "id", 11L, "name", "研发中心校准会", "calibratestatus", "B");
        DynamicObject zhang = save("oatr_person", "id", 1001L, "name", "张三", "number", "P1001");
        DynamicObject li = save("oatr_person", "id", 1002L, "name", "李四", "number", "P1002");
        // Pools 201 and 202 are enabled and 203 has enable 0; in the add test a data rule allows
        // 201 and 203 yet the list shows only 201, so the disabled pool is filtered out.
        DynamicObject highPotential = save("tdcs_talentpool", "id", 201L, "name", "高潜人才池", "enable", "1");
        save("tdcs_talentpool", "id", 202L, "name", "关键岗位继任池", "enable", "1");
        save("tdcs_talentpool", "id", 203L, "name", "储备干部池", "enable", "0");
        // Built with row rather than save so its recommended pool entry can be added before the
        // single saveOne below; after card A(3) puts person 1001 into a grid when openCardPage
        // runs.
        DynamicObject calibration = row("oatr_onlinecalibration", "id", 101L, "person", zhang, "reviewactivity", activity,
                "calibratesession", session, "aftercard", "A(3)");
        calibration.getDynamicObjectCollection("entryentity_rectalentpool")
                .add(row("entryentity_rectalentpool", "talentpool", highPotential, "reason", "业绩连续两年优秀"));
        new HRBaseServiceHelper("oatr_onlinecalibration").saveOne(calibration);
        // Calibration 102 gets no pool entry, and the confirm test expects its returned map to
        // carry no pool list.
        save("oatr_onlinecalibration", "id", 102L, "person", li, "reviewactivity", activity, "calibratesession", session,
                "aftercard", "B(5)");
        // Review object 301 is B (GOING_CHECK) and 302 is A (GOING_UNCHECK); the tests turn 301 to
        // C or D to make the popup refuse to open or cancel operations.
        save("oatr_reviewobject", "id", 301L, "reviewactivity", activity, "person", zhang, "reviewstatus", "B");
        save("oatr_reviewobject", "id", 302L, "reviewactivity", activity, "person", li, "reviewstatus", "A");
        save("tdcs_cfgparam", "id", 401L, "number", "onlinecalibration_recommendtalentpool_black", "value", "false");
        // With only the first of these two items granted the tests expect the popup in VIEW
        // status, and with neither it does not open at all.
        PermissionServiceHelper.grant(USER_ID, "oatr", "oatr_onlinecalibration", "4ETAB2JV1G2V");
        PermissionServiceHelper.grant(USER_ID, "oatr", "oatr_onlinecalibration", "4ETAC5XC8KX2");
    }

    /**
     * 以编辑状态打开在线校准列表页面
     */
    public static FormView openListPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_onlinecalibration");
        Map<String, Object> customParams = new HashMap<>(4);
        // activityId is the parameter OnlineCalibrationFormService.setReviewActivityInfo reads to
        // look up the activity by id.
        customParams.put("activityId", 1L);
        customParams.put("calSessionId", 11L);
        customParams.put("pageStatus", "edit");
        parameter.setCustomParams(customParams);
        return FormView.openRoot(parameter);
    }

    /**
     * 打开列表页面并以校准卡片插件的身份放入卡片、九宫格人员和人员对应在线校准的缓存
     */
    public static CalibrationCardPlugin openCardPage() {
        CalibrationCardPlugin cardPlugin = new CalibrationCardPlugin();
        // The view is attached first because getTalentPoolInfoMap and the three puts below all go
        // through this plugin's page cache.
        cardPlugin.setView(openListPage());
        Map<String, PersonCardInfo> personCardInfoMap = new HashMap<>(4);
        Map<String, List<String>> gridPersonIdMap = new HashMap<>(4);
        Map<String, String> personIdToOnlineCalId = new HashMap<>(4);
        // Loads every calibration of session 11, which after seed is 101 and 102.
        DynamicObject[] calibrations = new HRBaseServiceHelper("oatr_onlinecalibration")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("calibratesession.id", "=", 11L)});
        List<Long> calibrationIds = new ArrayList<>(calibrations.length);
        Arrays.stream(calibrations).forEach(calibration -> calibrationIds.add(calibration.getLong("id")));
        // Pool infos are keyed by calibration id string and looked up with getString("id") in the
        // loop; a calibration with no key gets null from get.
        Map<String, List<TalentPoolInfo>> talentPoolInfoMap =
                OnlineCalibrationHelper.getTalentPoolInfoMap(cardPlugin.getPageCache(), calibrationIds);
        for (DynamicObject calibration : calibrations) {
            PersonCardInfo personCardInfo = new PersonCardInfo();
            personCardInfo.setPersonId(calibration.getString("person.id"));
            personCardInfo.setOnlineCalibrationId(calibration.getString("id"));
            personCardInfo.setTalentPools(talentPoolInfoMap.get(calibration.getString("id")));
            CalibratePathInfo calibratePath = new CalibratePathInfo();
            calibratePath.setAfterCard(calibration.getString("aftercard"));
            personCardInfo.setCalibratePath(calibratePath);
            personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
            // The grid key comes from the after card through getGridNumberFormCalibratePath;
            // computeIfAbsent creates a grid's list on its first person and appends later persons
            // in load order.
            gridPersonIdMap.computeIfAbsent(OnlineCalibrationHelper.getGridNumberFormCalibratePath(calibratePath.getAfterCard()),
                    grid -> new ArrayList<>()).add(personCardInfo.getPersonId());
            personIdToOnlineCalId.put(personCardInfo.getPersonId(), personCardInfo.getOnlineCalibrationId());
        }
        // Stored as JSON under fixed keys, which the helper's getPersonCardInfoMapFormCache,
        // getGridPersonIdMapFormCache and getPersonIdToOnlineCalIdMapFormCache read back in main.
        cardPlugin.getPageCache().put("personCardInfoMap", SerializationUtils.toJsonString(personCardInfoMap));
        cardPlugin.getPageCache().put("gridPersonIdMap", SerializationUtils.toJsonString(gridPersonIdMap));
        cardPlugin.getPageCache().put("personIdToOnlineCalId", SerializationUtils.toJsonString(personIdToOnlineCalId));
        return cardPlugin;
    }

    /**
     * 用户在人才池列表中选中这些人才池并确定
     */
    public static void selectTalentPools(FormView talentPoolList, Long... talentPoolIds) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        // Rows are built from the ids alone, in the given order; returning them to the parent
        // before close lets the popup merge them into its entry, and the tests show new pools
        // arriving without a reason.
        Arrays.stream(talentPoolIds).forEach(id -> selectedRows.add(new ListSelectedRow(id)));
        talentPoolList.returnDataToParent(selectedRows);
        talentPoolList.close();
    }

    public static void main(String[] args) {
        seed();
        FormView listPage = openListPage();
        printListPage("首次绑定", listPage);
        // customEvent switches the list page between the list and card menus; printListPage after
        // each step shows the effect on billlistap and the cache.
        listPage.customEvent("updateMenu", "{\"menu\":\"list\"}");
        printListPage("切换到列表", listPage);
        listPage.customEvent("updateMenu", "{\"menu\":\"card\"}");
        printListPage("切换到卡片", listPage);

        CalibrationCardPlugin cardPlugin = openCardPage();
        FormView cardPage = (FormView) cardPlugin.getView();
        // With all grants cleared the opening for calibration 101 is refused, so no child view
        // exists and a notification is sent to the card page.
        PermissionServiceHelper.clear();
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "101");
        System.out.println("无查看权限打开推荐至储备池: 打开=" + (cardPage.getChildView() != null) + ", 提示=" + cardPage.getNotifications());
        // seed restores rows and grants before the second opening, which succeeds.
        seed();
        OnlineCalibrationHelper.openRecommendTalentPoolPage(cardPlugin, "101");
        FormView popup = cardPage.getChildView();
        System.out.println("打开推荐至储备池: 状态=" + popup.getFormShowParameter().getStatus() + ", 推荐人="
                + ((Label) popup.getControl("recommendedperson")).getText() + ", 分录=" + entryRows(popup));
        // rectalentpool_add opens the talent pool list as a child of the popup; its filter and
        // preselected rows are printed before choosing.
        popup.invokeOperation("rectalentpool_add", null);
        FormView talentPoolList = popup.getChildView();
        ListShowParameter listParameter = (ListShowParameter) talentPoolList.getFormShowParameter();
        System.out.println("新增: 列表过滤=" + listParameter.getListFilterParameter().getFilter() + ", 预选="
                + Arrays.toString(listParameter.getSelectedRows()) + ", 列表行=" + talentPoolList.getListRows().length);
        // Pool 201 is already in the entry, so this pick keeps it and adds 202.
        selectTalentPools(talentPoolList, 201L, 202L);
        System.out.println("选择201、202后: 分录=" + entryRows(popup));
        // A row must be selected before rectalentpool_del, which removes the selected entry rows.
        popup.selectEntryRows("entryentity_rectalentpool", 0);
        popup.invokeOperation("rectalentpool_del", null);
        System.out.println("删除第1行后: 分录=" + entryRows(popup));
        // Confirm closes the popup; CalibrationCardPlugin.closedCallBack receives the returned map
        // and passes it to recommendTalentPoolConfirmCallBack with the card page.
        popup.invokeOperation("rectalentpool_confirm", null);
        System.out.println("确认: 关闭=" + popup.isClosed() + ", 返回=" + SerializationUtils.toJsonString(cardPlugin.getReturnData()));

        IPageCache pageCache = cardPlugin.getPageCache();
        // tempCalibrationInfo is read with deSerializeFromBase64, unlike the JSON keys above, and
        // its key set shows which persons are held for saving.
        System.out.println("确认回调后: 卡片=" + SerializationUtils.toJsonString(OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache))
                + ", 暂存人员=" + ((Map<?, ?>) SerializationUtils.deSerializeFromBase64(pageCache.get("tempCalibrationInfo"))).keySet()
                + ", 客户端回调=" + cardPage.getSentCallBacks());
        Map<String, List<String>> gridPersonIdMap = OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache);
        System.out.println("缓存: 九宫格=" + gridPersonIdMap + ", 人员对应在线校准=" + OnlineCalibrationHelper.getPersonIdToOnlineCalIdMapFormCache(pageCache)
                + ", 在线校准102的人员=" + OnlineCalibrationHelper.getPersonCardInfoMapFormCacheById(pageCache, "102").getPersonId());
        // Rebuilds a TalentMapInfo from the cached grid map with person ids only, the form
        // getRecommendTalentPoolInfos takes together with the pool info map.
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setGridPersonInfo(gridPersonIdMap.entrySet().stream().map(grid -> {
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(grid.getKey());
            gridPersonInfo.setPersonInfo(grid.getValue().stream().map(personId -> {
                PersonInfo personInfo = new PersonInfo();
                personInfo.setPersonId(personId);
                return personInfo;
            }).toArray(PersonInfo[]::new));
            return gridPersonInfo;
        }).toArray(GridPersonInfo[]::new));
        // A null id list is passed here, whereas openCardPage passes session 11's calibration ids.
        Map<String, List<TalentPoolInfo>> talentPoolInfoMap = OnlineCalibrationHelper.getTalentPoolInfoMap(pageCache, null);
        System.out.println("推荐人才池信息=" + SerializationUtils.toJsonString(
                OnlineCalibrationHelper.getRecommendTalentPoolInfos(pageCache, talentMapInfo, talentPoolInfoMap)));
        System.out.println("推荐至储备池已开启=" + OnlineCalibrationHelper.isEnableRecommendTalentPool());

        // With isAutoSaveParam set to true, main reloads calibration 101 from storage after
        // updateTempCalibrationInfo and prints its after card, pool row count and whether a
        // collaboration record exists for activity 1.
        pageCache.put("isAutoSaveParam", "true");
        PersonCardInfo personCardInfo = OnlineCalibrationHelper.getPersonCardInfoMapFormCacheById(pageCache, "101");
        // The after card becomes a path string; the grid map printed at the end shows where the
        // helper files person 1001 afterwards.
        personCardInfo.getCalibratePath().setAfterCard("A(3)->B(5)");
        OnlineCalibrationHelper.updateTempCalibrationInfo(pageCache, personCardInfo, 11L, 1L);
        DynamicObject calibration = new HRBaseServiceHelper("oatr_onlinecalibration").loadDynamicObject(new QFilter[]{new QFilter("id", "=", 101L)});
        System.out.println("自动保存: 校准后=" + calibration.getString("aftercard") + ", 推荐人才池行="
                + calibration.getDynamicObjectCollection("entryentity_rectalentpool").size() + ", 协同记录="
                + new HRBaseServiceHelper("oatr_collaborationrecord").isExists(new QFilter[]{new QFilter("activity", "=", 1L)})
                + ", 九宫格=" + OnlineCalibrationHelper.getGridPersonIdMapFormCache(pageCache));
    }

    private static void printListPage(String step, FormView listPage) {
        // Reads billlistap visibility, the currentView and reviewActivityInfo cache entries, the
        // list control's refresh count and the callbacks sent to the client.
        System.out.println(step + ": billlistap可见=" + listPage.isVisible("billlistap")
                + ", currentView=" + listPage.getPageCache().get("currentView")
                + ", reviewActivityInfo=" + listPage.getPageCache().get("reviewActivityInfo")
                + ", 列表刷新次数=" + ((BillList) listPage.getControl("billlistap")).getRefreshCount()
                + ", 客户端回调=" + listPage.getSentCallBacks());
    }

    private static String entryRows(FormView popup) {
        StringBuilder text = new StringBuilder();
        // Formats each pool entry row as [pool name,reason] and concatenates them in entry order.
        popup.getModel().getEntryEntity("entryentity_rectalentpool").forEach(row -> text.append('[')
                .append(row.getString("talentpool.name")).append(',').append(row.getString("reason")).append(']'));
        return text.toString();
    }

    private static DynamicObject row(String entityName, Object... keyValues) {
        DynamicObject row = new DynamicObject(entityName);
        // keyValues must alternate String property names and values with an even count; row("x",
        // "id", 1L, "name", "n") sets id to 1 and name to n.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entityName, Object... keyValues) {
        // Returns what saveOne returns, so seed can pass a saved person or activity straight into
        // later rows as a reference.
        return new HRBaseServiceHelper(entityName).saveOne(row(entityName, keyValues));
    }

    /**
     * 扮演校准页面的卡片插件：推荐至储备池关闭后把返回数据交给确认回调
     */
    public static class CalibrationCardPlugin extends AbstractFormPlugin {
        /**
         * Last return data that passed both checks in closedCallBack; a later close that fails
         * them leaves the earlier value in place.
         */
        private Object returnData;

        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            // Only the recTalentPoolCloseCallback action with a Map payload is handled; any other
            // action, or a null payload, which fails instanceof, is ignored.
            if (HRStringUtils.equals(event.getActionId(), "recTalentPoolCloseCallback") && event.getReturnData() instanceof Map) {
                // Kept before the confirm callback runs so main and the tests can inspect exactly
                // what the popup returned.
                returnData = event.getReturnData();
                OnlineCalibrationHelper.recommendTalentPoolConfirmCallBack((Map<String, Object>) event.getReturnData(), getView());
            }
        }

        public Object getReturnData() {
            return returnData;
        }
    }
}
