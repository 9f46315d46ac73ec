/*
 * Writes calibration results back to storage and records collaboration.
 * updateOnlineCalibrateResult finds each card's calibration in one session, copies the card's
 * after card, replaces the recommended pool entry with the card's pools and saves.
 * recordCollaborationBusinessData saves one record holding the activity, the current user and the
 * time.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;

/**
 * 在线校准应用服务
 */
public class OnlineCalibrationApplicationService {

    /**
     * Helper bound to oatr_onlinecalibration, used for both the load and the save of each
     * calibration.
     */
    private final HRBaseServiceHelper onlineCalibrationHelper = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 将人员卡片的校准结果（校准后九宫格和推荐人才池）写入该校准会议的在线校准并保存
     *
     * @param calibrateSessionId 校准会议id
     * @param personCardInfoMap  人员id映射人员卡片
     * @return 保存的在线校准id，逗号分隔；没有保存时为空字符串
     */
    public String updateOnlineCalibrateResult(Long calibrateSessionId, Map<String, PersonCardInfo> personCardInfoMap) {
        HRBaseServiceHelper talentPoolHelper = new HRBaseServiceHelper("tdcs_talentpool");
        List<String> savedIds = new ArrayList<>(personCardInfoMap.size());
        for (Map.Entry<String, PersonCardInfo> personCardEntry : personCardInfoMap.entrySet()) {
            // One load per card, filtered by session and by the map key as person id; persons with
            // no calibration in that session are skipped and left out of the result.
            DynamicObject onlineCalibration = onlineCalibrationHelper.loadDynamicObject(new QFilter[]{
                    new QFilter("calibratesession.id", "=", calibrateSessionId),
                    new QFilter("person.id", "=", personCardEntry.getKey())});
            if (onlineCalibration == null) {
                continue;
            }
            PersonCardInfo personCardInfo = personCardEntry.getValue();
            // Every card with a matching calibration needs a calibrate path, because its after
            // card is read without a null check.
            onlineCalibration.set("aftercard", personCardInfo.getCalibratePath().getAfterCard());
            DynamicObjectCollection recTalentPoolEntry = onlineCalibration.getDynamicObjectCollection("entryentity_rectalentpool");
            // Clearing before refilling makes the saved pools equal the card's list; a null or
            // empty list saves the calibration with no pool rows.
            recTalentPoolEntry.clear();
            List<TalentPoolInfo> talentPools = personCardInfo.getTalentPools();
            if (CollectionUtils.isNotEmpty(talentPools)) {
                for (TalentPoolInfo talentPool : talentPools) {
                    DynamicObject recTalentPool = new DynamicObject("entryentity_rectalentpool");
                    // Each pool is reloaded by id to set the reference; only id and reason are
                    // taken from TalentPoolInfo, never its name.
                    recTalentPool.set("talentpool", talentPoolHelper.loadDynamicObject(
                            new QFilter[]{new QFilter("id", "=", talentPool.getId())}));
                    recTalentPool.set("reason", talentPool.getReason());
                    recTalentPoolEntry.add(recTalentPool);
                }
            }
            onlineCalibrationHelper.saveOne(onlineCalibration);
            savedIds.add(onlineCalibration.getString("id"));
        }
        // Two matched cards for persons 1001 and 1002 give "101,102" in map iteration order; no
        // match gives an empty string.
        return String.join(",", savedIds);
    }

    /**
     * 记录一条协同业务数据：盘点活动、当前用户和时间
     *
     * @param activityId 盘点活动id
     */
    public void recordCollaborationBusinessData(Long activityId) {
        DynamicObject collaborationRecord = new DynamicObject("oatr_collaborationrecord");
        collaborationRecord.set("activity", activityId);
        collaborationRecord.set("creator", RequestContext.get().getCurrUserId());
        collaborationRecord.set("createtime", new Date());
        new HRBaseServiceHelper("oatr_collaborationrecord").saveOne(collaborationRecord);
    }
}
