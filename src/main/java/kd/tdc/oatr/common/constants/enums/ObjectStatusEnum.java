/*
 * Review object status codes A to D; the tests set C or D on a review object to make the popup
 * refuse to open or cancel its operations.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点对象状态
 */
public enum ObjectStatusEnum {
    /**
     * 进行中，未校准
     */
    GOING_UNCHECK("A"),
    /**
     * 进行中，已校准
     */
    GOING_CHECK("B"),
    /**
     * 已终止盘点
     */
    STOP_REVIEW("C"),
    /**
     * 盘点活动已终止
     */
    ACTIVITY_STOP("D");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    /**
     * 状态编码
     */
    public String getCode() {
        return code;
    }
}
