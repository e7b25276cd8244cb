package kd.fi.bcm.formplugin;

/**
 * Base of the plain edit forms (parameters, settings) that need no model context of their own.
 */
public abstract class AbstractBaseBasicPlugIn extends AbstractBaseFormPlugin {
}
