package kd.fi.bcm.computing.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by script builtins. The set cannot be modified.
 */
public class ScriptBuiltinHelper {

    /** Elimination processes posted on a parent; their org numbers are written parent_child. */
    public static final Set<String> PARENT_JOURNAL_BPS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther")));
}
