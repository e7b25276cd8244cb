package kd.fi.bcm.business.allinone.service;

public abstract class AbstractExecuteService {
}
