package kd.fi.bcm.business.integrationnew.util;

public class SingleMapModel {
}
