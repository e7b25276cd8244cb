package kd.fi.bcm.business.lockdata.handle;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The scope and combinations of one report's data: the report holds the data of the processes its
 * template fixes (view point or page members of the Process dimension); a template that fixes none
 * holds those its data cells name.
 */
public class ReportComboHandle extends AbstractComboHandle {

	private Set<String> processNums;

	public ReportComboHandle(BuildComboParam param) {
		super(param);
	}

	@Override
	public Set<String> getSpecialProcessNums() {
		// Worked out on the first call and reused afterwards; later changes to the template are
		// not picked up.
		if (processNums == null) {
			String process = DimTypesEnum.PROCESS.getNumber();
			TemplateModel tm = getParam().getModel();
			Set<String> nums = new HashSet<>(4);
			for (ViewPointDimensionEntry e : tm.getViewPointDimensionEntries()) {
				if (process.equals(e.getDimension().getNumber())) {
					nums.add(e.getMember().getNumber());
				}
			}
			for (PageDimensionEntry p : tm.getPageDimensionEntries()) {
				if (process.equals(p.getDimension().getNumber())) {
					for (Member m : p.getMembers()) {
						// A page member stands for its range: each member's scope expands to all
						// the member numbers it covers.
						nums.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(), m.getId(),
								m.getNumber(), m.getScope(), String.valueOf(tm.getModelId()), DetailTypeEnum.OTHERS));
					}
				}
			}
			// The data cells are read only when neither the view point nor any page fixes a
			// process; then the Process member of each data cell counts.
			if (nums.isEmpty()) {
				// Only the first sheet of the book is read.
				for (Cell cell : getParam().getSm().getBook().getSheet(0).getCells()) {
					if (cell.isMdDataDomain()) {
						for (IDimMember m : cell.getMemberUserObject()) {
							if (process.equals(m.getDimension().getNumber())) {
								nums.add(m.getNumber());
							}
						}
					}
				}
			}
			processNums = nums;
		}
		return processNums;
	}
}
