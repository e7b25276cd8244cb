package kd.fi.bcm.business.invest.elimination.model;

import java.io.Serializable;

public class InvElimTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;


}
