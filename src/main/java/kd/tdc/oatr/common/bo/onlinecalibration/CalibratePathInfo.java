/*
 * Serializable holder for a card's after-card string, such as A(3) or a path like A(3)->B(5),
 * carried inside PersonCardInfo.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 校准过程信息：校准后的九宫格，如 A(3)
 */
public class CalibratePathInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String afterCard;

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
