package kd.fi.bcm.business.allinone.service;

public interface IAggSpecialScopeAdd {
}
