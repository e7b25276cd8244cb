/*
 * An immutable directed edge between two node names, running from the source to the target.
 */
package kd.fi.bcm.common.graph;

public class Edge {
    private final String from;
    private final String to;

    public Edge(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
