package kd.fi.bcm.business.page.model;

public class Element {
}
