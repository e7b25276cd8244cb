package kd.fi.bcm.business.allinone.service.mc;

public class McCalculateExecuteService {
}
