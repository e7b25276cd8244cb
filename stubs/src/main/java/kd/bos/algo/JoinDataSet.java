// Stand-in for the host platform's kd.bos.algo.JoinDataSet: left-joins two row sets on equal fields, selecting fields of each.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : new String[0];
        String[][] la = new String[lf.length][], ra = new String[rf.length][];
        String[] names = new String[lf.length + rf.length];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < lf.length; i++) {
            la[i] = DataSet.alias(lf[i]);
            names[i] = la[i][1];
            types[i] = lm.getField(lm.getFieldIndex(la[i][0])).getDataType();
        }
        for (int i = 0; i < rf.length; i++) {
            ra[i] = DataSet.alias(rf[i]);
            names[lf.length + i] = ra[i][1];
            types[lf.length + i] = rm.getField(rm.getFieldIndex(ra[i][0])).getDataType();
        }
        List<Object[]> rights = new ArrayList<>(right.rest());
        right.close();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            boolean matched = false;
            for (Object[] r : rights) {
                boolean eq = true;
                for (String[] o : on) eq &= Expr.same(l[lm.getFieldIndex(o[0])], r[rm.getFieldIndex(o[1])]);
                if (eq) {
                    matched = true;
                    out.add(row(l, r, la, ra, lm, rm));
                }
            }
            if (!matched) out.add(row(l, null, la, ra, lm, rm));
        }
        left.close();
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }

    private static Object[] row(Object[] l, Object[] r, String[][] la, String[][] ra, RowMeta lm, RowMeta rm) {
        Object[] o = new Object[la.length + ra.length];
        for (int i = 0; i < la.length; i++) o[i] = l[lm.getFieldIndex(la[i][0])];
        for (int i = 0; i < ra.length; i++) o[la.length + i] = r == null ? null : r[rm.getFieldIndex(ra[i][0])];
        return o;
    }
}
