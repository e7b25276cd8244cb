package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * How an import treats rows whose key already exists: NEW adds only new records, OVERRIDE
 * updates existing ones.
 */
public enum ImportOperateType {
    /**
     * Also what getImportType gives when the option is absent or unrecognised.
     */
    NEW,
    OVERRIDE
}
