/*
 * Serializable wrapper around an array of GridPersonInfo, the talent map that
 * getRecommendTalentPoolInfos reads in main.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 排图返回信息
 */
public class TalentMapInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private GridPersonInfo[] gridPersonInfo;

    public GridPersonInfo[] getGridPersonInfo() {
        return gridPersonInfo;
    }

    public void setGridPersonInfo(GridPersonInfo[] gridPersonInfo) {
        this.gridPersonInfo = gridPersonInfo;
    }
}
