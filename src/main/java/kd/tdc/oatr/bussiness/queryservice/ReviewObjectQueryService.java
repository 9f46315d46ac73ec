/*
 * Finds the review object of one person in one activity, with both filters applied together,
 * loading only the requested properties.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点对象查询服务
 */
public class ReviewObjectQueryService {

    /**
     * 获取盘点活动中某人员的盘点对象
     *
     * @param selectProperties 查询属性
     * @param activityId       盘点活动id
     * @param personId         人员id
     * @return 盘点对象，不存在时为null
     */
    public DynamicObject getReviewObject(String selectProperties, Long activityId, Long personId) {
        // queryOne loads only selectProperties, so callers must list every field they read
        // afterwards, such as reviewstatus.
        return new HRBaseServiceHelper("oatr_reviewobject").queryOne(selectProperties, new QFilter[]{
                new QFilter("reviewactivity.id", "=", activityId), new QFilter("person.id", "=", personId)});
    }
}
