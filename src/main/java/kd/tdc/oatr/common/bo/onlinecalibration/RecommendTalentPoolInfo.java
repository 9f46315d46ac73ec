/*
 * Serializable row returned by getRecommendTalentPoolInfos and printed as JSON in main, pairing an
 * id and person fields with a list of TalentPoolInfo.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;
import java.util.List;

/**
 * 页面显示的推荐人才池信息：在线校准id、人员、所在九宫格编号和人才池
 */
public class RecommendTalentPoolInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept separate from personId; both are strings, like the keys of the cached maps.
     */
    private String id;

    private String personId;

    private String headSculpture;

    private String personName;

    private String personNumber;

    /**
     * Plain string with no format check; it is set only through its setter.
     */
    private String customNumber;

    /**
     * Each element carries a pool's id, name and reason.
     */
    private List<TalentPoolInfo> talentPools;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }
}
