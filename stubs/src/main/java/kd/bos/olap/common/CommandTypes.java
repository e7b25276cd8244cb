// Stand-in for the host platform's kd.bos.olap.common.CommandTypes: the actions of a metadata command.
package kd.bos.olap.common;

public enum CommandTypes {
    create, alter, drop, repair
}
