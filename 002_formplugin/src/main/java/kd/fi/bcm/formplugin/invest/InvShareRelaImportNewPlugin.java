package kd.fi.bcm.formplugin.invest;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * Import of share relations: the rows are written as records of the imported entity, over the
 * record with the same key fields; the search import refines the checks and the save.
 */
public class InvShareRelaImportNewPlugin extends BatchImportPlugin {
}
