// Stand-in for the host platform's OLAP command base: what an OlapCommand carries to the store.
package kd.bos.olap.dataSources;

public abstract class CommandInfo {
}
