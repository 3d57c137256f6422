/*
 * Converts in both directions between Integer and IntegerWrapper. convert builds a wrapper with a
 * null first argument, reverse returns getValue, and the getters report the two classes.
 */
package com.apptimize;

/**
 * A simple converter that wraps/unwraps integers in {@link IntegerWrapper}.
 */
public class IntegerValueConverter implements Converter<Integer, IntegerWrapper> {
    @Override
    public IntegerWrapper convert(Integer value) {
        return new IntegerWrapper(null, value);
    }

    @Override
    public Integer reverse(IntegerWrapper container) {
        return container.getValue();
    }

    @Override
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override
    public Class<IntegerWrapper> getTargetType() {
        return IntegerWrapper.class;
    }
}
