package kd.fi.bcm.common.mq;

public class MQCommonPublisher {

}
