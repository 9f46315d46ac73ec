/*
 * Serializable pair of a grid number and the persons in it; an array of these makes up a
 * TalentMapInfo, as main builds from the cached grid map.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 九宫格及其中的人员
 */
public class GridPersonInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String gridNumber;

    /**
     * An array rather than a list; main fills it with PersonInfo objects that carry only an id.
     */
    private PersonInfo[] personInfo;

    public String getGridNumber() {
        return gridNumber;
    }

    public void setGridNumber(String gridNumber) {
        this.gridNumber = gridNumber;
    }

    public PersonInfo[] getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo[] personInfo) {
        this.personInfo = personInfo;
    }
}
