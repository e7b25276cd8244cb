package kd.fi.bcm.business.check.model.key;

public class EntityKey {
}
