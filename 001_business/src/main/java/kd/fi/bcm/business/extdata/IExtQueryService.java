package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * Reads extended data rows for a query.
 */
public interface IExtQueryService {

    /**
     * Builds the rows for the columns described by metaData, per the query info.
     */
    EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo);
}
