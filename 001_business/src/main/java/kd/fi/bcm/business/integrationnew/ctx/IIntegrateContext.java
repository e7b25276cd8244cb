package kd.fi.bcm.business.integrationnew.ctx;

public interface IIntegrateContext {
}
