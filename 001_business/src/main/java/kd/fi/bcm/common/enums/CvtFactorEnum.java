/*
 * Lists the conversion factors Rate and PreRate; they carry no stored code.
 */
package kd.fi.bcm.common.enums;

public enum CvtFactorEnum {
    Rate,
    PreRate;
}
