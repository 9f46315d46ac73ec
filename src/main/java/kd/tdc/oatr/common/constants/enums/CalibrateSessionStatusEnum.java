/*
 * Maps a calibration session status to its stored code; GOING is B, the status seed gives session
 * 11.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 校准会议状态
 */
public enum CalibrateSessionStatusEnum {
    /**
     * 进行中
     */
    GOING("B");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    /**
     * 状态编码
     */
    public String getCode() {
        return code;
    }
}
