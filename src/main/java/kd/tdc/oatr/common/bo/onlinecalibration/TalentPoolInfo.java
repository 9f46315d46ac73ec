/*
 * Serializable pool record with id, name and reason, used in card pool lists and in the pool list
 * the popup returns on confirm.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 人才池信息：人才池id、名称和推荐理由
 */
public class TalentPoolInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String reason;

    public TalentPoolInfo() {
    }

    /**
     * Arguments in the order id, name, reason; the confirm test reads them back as 201, the pool's
     * name and its reason.
     */
    public TalentPoolInfo(String id, String name, String reason) {
        this.id = id;
        this.name = name;
        this.reason = reason;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
