package kd.tdc.oatr.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准示例：在宿主替身上准备数据，以用户身份打开在线校准列表页面并打印结果。
 */
public class OnlineCalibrationExample {

    public static final long USER_ID = 1L;

    /**
     * 准备数据：盘点活动、校准会议、两名人员的在线校准和盘点对象、三个人才池（一个停用）和配置参数，并授予当前用户权限
     */
    public static void seed() {
        HRBaseServiceHelper.clear();
        PermissionServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER_ID);
        DynamicObject activity = save("oatr_reviewactivity", "id", 1L, "name", "2026年度人才盘点");
        DynamicObject session = save("oatr_calibratesession", "id", 11L, "name", "研发中心校准会", "calibratestatus", "B");
        DynamicObject zhang = save("oatr_person", "id", 1001L, "name", "张三", "number", "P1001");
        DynamicObject li = save("oatr_person", "id", 1002L, "name", "李四", "number", "P1002");
        DynamicObject highPotential = save("tdcs_talentpool", "id", 201L, "name", "高潜人才池", "enable", "1");
        save("tdcs_talentpool", "id", 202L, "name", "关键岗位继任池", "enable", "1");
        save("tdcs_talentpool", "id", 203L, "name", "储备干部池", "enable", "0");
        DynamicObject calibration = row("oatr_onlinecalibration", "id", 101L, "person", zhang, "reviewactivity", activity,
                "calibratesession", session, "aftercard", "A(3)");
        calibration.getDynamicObjectCollection("entryentity_rectalentpool")
                .add(row("entryentity_rectalentpool", "talentpool", highPotential, "reason", "业绩连续两年优秀"));
        new HRBaseServiceHelper("oatr_onlinecalibration").saveOne(calibration);
        save("oatr_onlinecalibration", "id", 102L, "person", li, "reviewactivity", activity, "calibratesession", session,
                "aftercard", "B(5)");
        save("oatr_reviewobject", "id", 301L, "reviewactivity", activity, "person", zhang, "reviewstatus", "B");
        save("oatr_reviewobject", "id", 302L, "reviewactivity", activity, "person", li, "reviewstatus", "A");
        save("tdcs_cfgparam", "id", 401L, "number", "onlinecalibration_recommendtalentpool_black", "value", "false");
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
        customParams.put("activityId", 1L);
        customParams.put("calSessionId", 11L);
        customParams.put("pageStatus", "edit");
        parameter.setCustomParams(customParams);
        return FormView.openRoot(parameter);
    }

    public static void main(String[] args) {
        seed();
        FormView listPage = openListPage();
        printListPage("首次绑定", listPage);
        listPage.customEvent("updateMenu", "{\"menu\":\"list\"}");
        printListPage("切换到列表", listPage);
        listPage.customEvent("updateMenu", "{\"menu\":\"card\"}");
        printListPage("切换到卡片", listPage);
    }

    private static void printListPage(String step, FormView listPage) {
        System.out.println(step + ": billlistap可见=" + listPage.isVisible("billlistap")
                + ", currentView=" + listPage.getPageCache().get("currentView")
                + ", reviewActivityInfo=" + listPage.getPageCache().get("reviewActivityInfo")
                + ", 列表刷新次数=" + ((BillList) listPage.getControl("billlistap")).getRefreshCount()
                + ", 客户端回调=" + listPage.getSentCallBacks());
    }

    private static DynamicObject row(String entityName, Object... keyValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entityName, Object... keyValues) {
        return new HRBaseServiceHelper(entityName).saveOne(row(entityName, keyValues));
    }
}
