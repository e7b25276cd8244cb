package kd.fi.bcm.business.upgrade;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Upgrade step of the process dimension.
 */
public class DimProcessEntity {

    private static final String[] AGG_PROCESSES = {"EIRpt", "EAdj"};

    private DimProcessEntity() {
    }

    /** Makes the EIRpt and EAdj members of the cube add into their parents (again on every repair: an existing factor is altered). */
    public static void aggEIRptAndEAdj(String modelNumber) {
        for (String number : AGG_PROCESSES) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.PROCESS_DIM, number);
            // Skips members the cube lacks and a member without a parent, so nothing is created
            // for them.
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.getParent() == null) {
                continue;
            }
            // Passes the member's current parent number, so the member stays where it is.
            OlapServiceHelper.createMember(modelNumber, PresetConstant.PROCESS_DIM, number, 1, node.getParent().getNumber());
        }
    }
}
