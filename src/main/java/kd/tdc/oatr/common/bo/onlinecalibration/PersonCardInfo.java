/*
 * Serializable card state for one person, kept as JSON in the page cache keyed by person id and
 * written back to storage by updateOnlineCalibrateResult.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;
import java.util.List;

/**
 * 人员卡片信息：人员、在线校准、推荐的人才池和校准过程
 */
public class PersonCardInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are held as strings such as 1001, matching the keys of the cached maps.
     */
    private String personId;

    private String onlineCalibrationId;

    /**
     * Null when openCardPage finds no pools for the calibration; updateOnlineCalibrateResult then
     * saves an empty pool entry.
     */
    private List<TalentPoolInfo> talentPools;

    /**
     * Must be set before the card is written back, since updateOnlineCalibrateResult reads its
     * after card without a null check.
     */
    private CalibratePathInfo calibratePath;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getOnlineCalibrationId() {
        return onlineCalibrationId;
    }

    public void setOnlineCalibrationId(String onlineCalibrationId) {
        this.onlineCalibrationId = onlineCalibrationId;
    }

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }

    public CalibratePathInfo getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePathInfo calibratePath) {
        this.calibratePath = calibratePath;
    }
}
