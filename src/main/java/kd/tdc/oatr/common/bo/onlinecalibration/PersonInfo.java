/*
 * Serializable entry for one person inside a grid of the talent map, holding the person id,
 * headSculpture, name and number.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 排图中的人员信息
 */
public class PersonInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the id is filled when main builds a talent map from the cache; the other three fields
     * stay null there.
     */
    private String personId;

    private String headSculpture;

    private String personName;

    private String personNumber;

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getHeadSculpture() {
        return headSculpture;
    }

    public void setHeadSculpture(String headSculpture) {
        this.headSculpture = headSculpture;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }
}
