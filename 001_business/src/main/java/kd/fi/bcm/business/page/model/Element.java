package kd.fi.bcm.business.page.model;

/**
 * A field of a page built at run time; the kinds of field extend it.
 */
public class Element {
}
