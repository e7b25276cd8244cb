package kd.fi.bcm.business.allinone.service.mc;

public abstract class AbstractMcExecuteService {
}
