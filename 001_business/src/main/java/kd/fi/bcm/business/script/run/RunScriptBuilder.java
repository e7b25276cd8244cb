package kd.fi.bcm.business.script.run;

public class RunScriptBuilder {
}
