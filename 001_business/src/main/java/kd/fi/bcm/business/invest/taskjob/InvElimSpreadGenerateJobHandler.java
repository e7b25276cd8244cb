/*
 * Runs as a scheduled task that generates investment elimination spreads. It rebuilds a FixedItem
 * and the selected sheet objects from two serialized task parameters, then passes the item's
 * model, scenario, year, period and org ids plus the sheets to InvElimSpreadGenerateService. The
 * service's progress is forwarded to the task progress bar while it runs. After generation, every
 * selected sheet whose template succeeded and whose "from" status is STORAGE is switched to HAND
 * and saved. The success ids, processed count and error messages are returned as custom task data.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvElimSpreadGenerateJobHandler extends AbstractTask {
	protected static final Log LOG = LogFactory.getLog(InvElimSpreadGenerateJobHandler.class);

	/**
	 * Keys into the task parameter map; both values must be strings readable by
	 * ObjectSerialUtil.deSerializedBytes.
	 */
	public static final String PARAM_FIXED_ITEM = "spreadGenerateParam";
	public static final String SHEET_LIST = "sheetList";

	public static final String BACK = "generateSpreadBack";

	/**
	 * Keys of the result map handed to feedbackCustomdata.
	 */
	public static final String SUCCESS = "success";
	public static final String DEAL_COUNT = "dealCount";
	public static final String MESSAGE = "message";



	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvElimSpreadGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
		// Both parameters are required: a missing fixed item fails at the first getter below, and
		// a missing sheet list reaches the service as null.
		FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) params.get(PARAM_FIXED_ITEM));
		List<DynamicObject> selectedSheets = (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes((String) params.get(SHEET_LIST));

		long modelId = fixedItem.getModelId();
		long scenarioId = fixedItem.getScenarioId();
		long fyId = fixedItem.getFyId();
		long periodId = fixedItem.getPeriodId();
		long orgId = fixedItem.getOrgId();

		InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId, scenarioId, fyId, periodId, orgId, selectedSheets);
		// Each observer callback becomes a task progress update, so the service sets the progress
		// percentages and text from here on.
		elimCreateService.setObserver((desc, progress) -> {
			feedbackProgress(progress, desc, null);
		});
		Tuple<Integer, Set<Long>, String> generate = elimCreateService.generate();
		// These ids are compared against each sheet's "template.id", so they identify templates,
		// not sheets.
		Set<Long> successIds = generate.p2;
		if (!successIds.isEmpty()) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_invlimsheetentity");
			// Sheets that share a successful template are all picked, and distinct() stops a sheet
			// id listed twice from being loaded twice; fresh entities are loaded because only the
			// stored copies can be saved back.
			DynamicObject[] load = BusinessDataServiceHelper.load(selectedSheets.stream().filter(dy -> successIds.contains(dy.getLong("template.id"))).map(dy -> dy.getLong("id")).distinct().toArray(), dataEntityType);
			// Only sheets still in STORAGE are changed, so sheets already in another status keep
			// it, although the whole loaded array is saved.
			Arrays.stream(load).filter(dy -> SheetStatusEnum.STORAGE.status().equals(dy.getString("from"))).forEach(dy -> {
				dy.set("from", SheetStatusEnum.HAND.status());
			});
			SaveServiceHelper.save(dataEntityType, load);
		}
		int dealCount = generate.p1;
		Set<String> errMsg = elimCreateService.getErrMsg();
		if (successIds.isEmpty()) {
		}
		if (CollectionUtil.isEmpty(errMsg)) {
		}
		// The map carries the full success id set, not just a count, so the receiver can tell
		// which templates were generated.
		HashMap<String, Object> result = new HashMap<>(4);
		result.put(SUCCESS, successIds);
		result.put(DEAL_COUNT, dealCount);
		result.put(MESSAGE, errMsg);
		feedbackCustomdata(result);
	}


}
