/*
 * A template for providers. loadData always runs the beforeLoadData hook, which does nothing here,
 * before the subclass's doLoadData, so preparation done in an override is finished before any rows
 * are read.
 */
package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Loading in steps: beforeLoadData prepares, doLoadData reads the rows.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected final IIntegrateContext _ctx;

    protected AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    protected void beforeLoadData() {
    }

    protected abstract IDataSet<IRow> doLoadData();

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        return doLoadData();
    }
}
