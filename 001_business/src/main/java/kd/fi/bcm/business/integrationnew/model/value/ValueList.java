package kd.fi.bcm.business.integrationnew.model.value;

public class ValueList {
}
