// Stand-in for the host platform's kd.bos.olap.metadata.MetadataTypes: the kinds of OLAP metadata a command changes.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube, Dimension, Measure, Member, AggFactor, AggShieldRule, Partition
}
