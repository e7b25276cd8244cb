package kd.fi.bcm.business.integrationnew.model.mapped;

public class MappedGroup {
}
