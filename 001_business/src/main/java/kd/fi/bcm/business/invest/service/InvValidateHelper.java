package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs a list of row checks of one validator; every check runs and all messages are collected.
 */
public class InvValidateHelper<T> {

    /**
     * Each supplier is called again for every row. Checks built from one validator still share its
     * state, such as the batch's seen combinations.
     */
    private final List<Supplier<Function<T, String>>> checks = new ArrayList<>();

    /** The validator fixes the row type the checks read. */
    public InvValidateHelper(InvShareholdingValidator<T> validator) {
    }

    public InvValidateHelper<T> add(Supplier<Function<T, String>> check) {
        checks.add(check);
        return this;
    }

    /** The messages of the failed checks (an empty, modifiable list when all pass). */
    public List<String> doValidate(T data) {
        List<String> msgs = new ArrayList<>();
        for (Supplier<Function<T, String>> check : checks) {
            // All checks run even after a failure, and an empty message counts as a pass.
            String msg = check.get().apply(data);
            if (msg != null && !msg.isEmpty()) {
                msgs.add(msg);
            }
        }
        return msgs;
    }
}
