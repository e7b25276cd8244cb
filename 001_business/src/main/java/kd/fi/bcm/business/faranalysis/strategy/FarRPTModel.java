/*
 * Report-model strategy that matches the consolidation one, except that its dimension list leaves
 * out the process and audit-trail dimensions; ids come from bcm_dimension.
 */
package kd.fi.bcm.business.faranalysis.strategy;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * FarRptModel 帆软分析数据集接口实现  (报表model)
 *
 */
public class FarRPTModel implements IFarModel {

	@Override
	public List<DynamicObject> getAllDimByModelId(Long modelId) {
		return MemberReader.getDimDyoByModelId(modelId).values().stream()
				.filter(t -> {
					String number = t.getString("number");
					// Drops a dimension whose number equals the process or audit-trail type
					// number; all others are kept and then sorted by dseq.
					return !Objects.equals(DimTypesEnum.PROCESS.getNumber(), number) && !Objects.equals(DimTypesEnum.AUDITTRIAL.getNumber(), number);
				})
				.sorted(Comparator.comparingInt(org-> org.getInt("dseq"))).collect(Collectors.toList());
	}

	@Override
	public String getDimDefaultValue(String shortNumber) {
		// Mapped short numbers get their fixed default; any other, say "X", becomes "XNone".
		return DEFAULT_VALUE.getOrDefault(shortNumber, shortNumber + DEFAULT_DIM_SUFFIX);
	}

	@Override
	public Long getDimId(Long modelId, String number) {
		return getDimId(modelId, "bcm_dimension", number);
	}
}
