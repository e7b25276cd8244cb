package kd.fi.bcm.business.allinone.model;

public class OrgNode {
}
