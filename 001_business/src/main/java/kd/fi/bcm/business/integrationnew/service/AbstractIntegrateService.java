package kd.fi.bcm.business.integrationnew.service;

public abstract class AbstractIntegrateService {
}
