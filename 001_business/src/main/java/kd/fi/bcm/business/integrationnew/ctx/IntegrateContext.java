package kd.fi.bcm.business.integrationnew.ctx;

public class IntegrateContext {
}
