package kd.fi.bcm.business.allinone.model;

public enum McStatus {
}
