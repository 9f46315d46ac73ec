package kd.tdc.oatr.common.constants.activity.calibration;

/**
 * 在线校准常量
 */
public interface OnlineCalibrationConstants {
}
