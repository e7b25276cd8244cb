// Stand-in for the host platform's kd.bos.olap.metadata.OlapDataTypes: measure data types (decimal is the default).
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    decimal, int64
}
