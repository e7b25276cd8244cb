package kd.fi.bcm.business.disclosure.enums;

public enum DisModelTypeEnum {
}
