package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;

/**
 * One integration service of a scheme: its provider loads the source rows, match maps each row
 * through the mapped rows into values, and its output writes them. beforeExecute sets up the
 * provider and the output.
 */
public abstract class AbstractIntegrateService {

    protected final IIntegrateContext _ctx;
    /**
     * Null until beforeExecute runs.
     */
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;

    protected AbstractIntegrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    protected void beforeExecute() {
        _provider = getDataProvider();
        _output = getOutput();
    }

    public abstract void execute();

    public abstract void match(IRow resultRow, MappedRow mappedRow);

    protected void afterExecute() {
        // Clears the context's results, so the output must be written before this step.
        _ctx.getResult().clear();
    }

    /** The mapped row groups this service works on. */
    public List<MappedGroup> getServiceMappedGroup() {
        // By default, all combined groups of the context.
        return _ctx.getCombineMappedGroup();
    }
}
