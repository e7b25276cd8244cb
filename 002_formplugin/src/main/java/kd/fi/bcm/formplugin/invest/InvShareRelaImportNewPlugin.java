package kd.fi.bcm.formplugin.invest;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * Import plugin of share relations; the search import's log is named after it.
 */
public class InvShareRelaImportNewPlugin extends BatchImportPlugin {
}
