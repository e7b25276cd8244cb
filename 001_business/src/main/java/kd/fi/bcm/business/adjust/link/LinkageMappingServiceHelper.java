package kd.fi.bcm.business.adjust.link;

public class LinkageMappingServiceHelper {
}
