package kd.fi.bcm.formplugin.faranalysis.uitls;

import kd.fi.bcm.formplugin.disclosure.base.DisclosureExceptionHelper;

/**
 * Error text of the analysis designer, built as the disclosure designer builds it.
 */
public class AnalysisExceptionHelper {

    public static String buildExceptionMsg(String title, Throwable ex, int maxLines) {
        // Delegates, so analysis and disclosure errors read alike.
        return DisclosureExceptionHelper.buildExceptionMsg(title, ex, maxLines);
    }
}
