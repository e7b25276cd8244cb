package kd.fi.bcm.common.annotation;

public @interface SDKMark {

}
