package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.ProfilingException;

/**
 * Makes instances of one deployed rule class.
 */
public class ProfilingRuleFactory {
    private final Class<? extends ProfilingRule> profilingRuleClass;

    public ProfilingRuleFactory(Class<? extends ProfilingRule> profilingRuleClass) {
        this.profilingRuleClass = profilingRuleClass;
    }

    /**
     * @return a new instance of the rule class, through its no-argument constructor
     * @throws ProfilingException when the rule class cannot be instantiated
     */
    public ProfilingRule newInstance() throws ProfilingException {
        try {
            return profilingRuleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ProfilingException(e);
        }
    }
}
