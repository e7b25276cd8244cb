/*
 * Creates members three ways in one freshly loaded model and checks each by querying the member
 * tables. Plain accounts go under an account root, and external companies go into the
 * internal-company dimension, where one parent is refused. A company is added through the
 * organisation DTO. count filters a member entity by model and a list of numbers.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

/** Members created in a model (src/test/resources/members-model.json): accounts, external companies and, through the org API, companies. */
class MemberServiceHelperTest {
    /**
     * Ids from members-model.json, used as they stand.
     */
    private static final long MODEL = 59100L, IC_DIM = 59109L, ACCOUNT_ROOT = 59305L, IC_ENTITY = 59345L, ICO_ENTITY = 59350L;

    private static int count(String entity, String... numbers) {
        // Returns the size of the result, so duplicate rows for one number would each count.
        return QueryServiceHelper.query(entity, "id", new QFilter("model", "=", MODEL).and("number", "in", Arrays.asList(numbers)).toArray()).size();
    }

    @Test
    void membersAndCompaniesAreCreatedUnderTheirParents() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/members-model.json");
        Map<String, String> accounts = new LinkedHashMap<>();
        accounts.put("A3001", "Inventory");
        accounts.put("A3002", "Receivables");
        // Numbers are the keys and names the values; both accounts go under ACCOUNT_ROOT as
        // non-system members.
        MemberServiceHelper.createMember(MODEL, "Account", accounts, ACCOUNT_ROOT, DimMemTypeEnum.UNSYSMEM);
        assertEquals(2, count("bcm_accountmembertree", "A3001", "A3002"));

        MemberServiceHelper.batchCreateMembers("bcm_icmembertree", MODEL, IC_DIM, Collections.singletonMap("EXT1", "External 1"), ICO_ENTITY,
                DimMemTypeEnum.UNSYSMEM, null, DimMemberOperateTypeEnum.BATCH_CREATE);
        // The long number is the path from the dimension joined by "!": InternalCompany, then
        // ICOEntity, then EXT1.
        assertEquals("InternalCompany!ICOEntity!EXT1", QueryServiceHelper.queryOne("bcm_icmembertree", "longnumber",
                new QFilter("model", "=", MODEL).and("number", "=", "EXT1").toArray()).getString("longnumber"));
        // Creating EXT9 under IC_ENTITY throws; the message says members may only be added under
        // the external intercompany organisation.
        KDBizException e = assertThrows(KDBizException.class, () -> MemberServiceHelper.batchCreateMembers("bcm_icmembertree", MODEL, IC_DIM,
                Collections.singletonMap("EXT9", "Wrong"), IC_ENTITY, DimMemTypeEnum.UNSYSMEM, null, DimMemberOperateTypeEnum.BATCH_CREATE));
        assertEquals("只允许在外部往来组织下新增成员。", e.getMessage());

        // The DTO names the company, its parent G01 and its scheme by number, with currency,
        // change type and effective date; the model is addressed by the number MOD39, not by id.
        CreateEntityDTO org = new CreateEntityDTO();
        org.setSchemeNum("SCH01");
        org.setNumber("E03");
        org.setName("Company 3");
        org.setParentNum("G01");
        org.setAggoprt("1");
        org.setCurrency("CNY");
        org.setEffectDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        org.setChangeType("BD001");
        MemberServiceHelper.batchCreateEntity("MOD39", Collections.singletonList(org));
        assertEquals(1, count("bcm_entitymembertree", "E03"));
    }
}
