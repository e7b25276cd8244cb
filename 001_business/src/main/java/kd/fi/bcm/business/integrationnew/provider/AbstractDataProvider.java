package kd.fi.bcm.business.integrationnew.provider;

public abstract class AbstractDataProvider {
}
