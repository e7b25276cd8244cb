// Stand-in for the host platform's kd.bos.olap.common.MembersKey: the member tuple of a cell.
package kd.bos.olap.common;

import java.util.Arrays;

public final class MembersKey {
    private final String[] members;

    public MembersKey(String[] members) {
        this.members = members.clone();
    }

    public Object get(int index) {
        return members[index];
    }

    public String[] toArray() {
        return members.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return String.join("|", members);
    }
}
