/*
 * Thin query wrapper over oatr_onlinecalibration: an existence check, a load by id and a load of
 * several calibrations by id list, all through one shared service helper.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准查询服务
 */
public class OnlineCalibrationQueryService {

    /**
     * Bound once to oatr_onlinecalibration and reused by every method here.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 是否存在满足条件的在线校准
     */
    public boolean isExists(QFilter[] filters) {
        return serviceHelper.isExists(filters);
    }

    /**
     * 根据id获取在线校准，不存在时为null
     */
    public DynamicObject getOnlineCalibrationById(Long onlineCalibrationId) {
        // Loads by exact id, so the result is the full calibration or null.
        return serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", onlineCalibrationId)});
    }

    /**
     * 查询在线校准及其推荐人才池分录
     */
    public DynamicObject[] listOnlineCalibrationRecTalentPool(List<Long> onlineCalibrationIds) {
        // Full objects are loaded so each one carries its recommended pool entry; the in filter
        // takes the id list as given.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", onlineCalibrationIds)});
    }
}
