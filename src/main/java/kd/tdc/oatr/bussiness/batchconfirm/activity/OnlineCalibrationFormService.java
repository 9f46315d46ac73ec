/*
 * Reads the activityId page parameter, queries that activity's id and name, and caches them as a
 * JSON map under reviewActivityInfo on the plugin's page.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准页面服务
 */
public class OnlineCalibrationFormService {

    /**
     * 将页面参数activityId对应的盘点活动id和名称以JSON放入页面缓存reviewActivityInfo
     *
     * @param formPlugin 页面插件
     */
    public void setReviewActivityInfo(AbstractFormPlugin formPlugin) {
        // The parameter is set when the page is opened, as openListPage in the example does with
        // activity 1.
        Object activityId = formPlugin.getView().getFormShowParameter().getCustomParam("activityId");
        DynamicObject reviewActivity = new HRBaseServiceHelper("oatr_reviewactivity").queryOne("id,name",
                new QFilter[]{new QFilter("id", "=", activityId)});
        // No matching activity leaves the cache untouched, so any earlier reviewActivityInfo value
        // stays.
        if (reviewActivity == null) {
            return;
        }
        // Both values are stored as strings, so the cached JSON holds the id as text.
        Map<String, String> reviewActivityInfo = new HashMap<>(2);
        reviewActivityInfo.put("id", reviewActivity.getString("id"));
        reviewActivityInfo.put("name", reviewActivity.getString("name"));
        formPlugin.getPageCache().put("reviewActivityInfo", SerializationUtils.toJsonString(reviewActivityInfo));
    }
}
