package kd.fi.bcm.business.allinone.service.thread;

public class JVMShutdownHook {
}
