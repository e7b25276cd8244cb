package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process members whose data belongs to an entity under one particular parent: their data is kept
 * on the "parent_child" entity member rather than on the entity itself.
 */
public class OrgRelaProcessMembPool {
    /**
     * Unmodifiable, so callers of getRelaProcessMembPool cannot change which processes count. The
     * LinkedHashSet keeps the listed order.
     */
    private static final Set<String> RELA_PROCESSES = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("PC", "SADJ", "CADJ", "EJE", "CC", "CCADJ")));

    private OrgRelaProcessMembPool() {
    }

    public static Set<String> getRelaProcessMembPool() {
        return RELA_PROCESSES;
    }

    public static boolean isRelaProcess(String process) {
        // A null or unknown process is not a relation process.
        return RELA_PROCESSES.contains(process);
    }
}
