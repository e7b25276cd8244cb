package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import kd.fi.bcm.common.Pair;

public class IntegrateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long,String> currency;
    private Pair<Long,String> model;
    private Pair<Long,String> period;
    private Pair<Long,String> scene;
    private Pair<Long,String> year;

    public Pair<Long,String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long,String> currency) {
        this.currency = currency;
    }

    public Pair<Long,String> getModel() {
        return model;
    }

    public void setModel(Pair<Long,String> model) {
        this.model = model;
    }

    public Pair<Long,String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long,String> period) {
        this.period = period;
    }

    public Pair<Long,String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long,String> scene) {
        this.scene = scene;
    }

    public Pair<Long,String> getYear() {
        return year;
    }

    public void setYear(Pair<Long,String> year) {
        this.year = year;
    }
}
