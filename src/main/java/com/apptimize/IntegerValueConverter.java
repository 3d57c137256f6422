package com.apptimize;

/**
 * A simple converter that wraps/unwraps integers in {@link IntegerWrapper}.
 */
public class IntegerValueConverter implements Converter<Integer, IntegerWrapper> {
    @Override
    public IntegerWrapper wrap(Integer value) {
        return new IntegerWrapper(null, value);
    }

    @Override
    public Integer unwrap(IntegerWrapper container) {
        return container.getValue();
    }

    @Override
    public Class<Integer> getSourceClass() {
        return Integer.class;
    }

    @Override
    public Class<IntegerWrapper> getTargetClass() {
        return IntegerWrapper.class;
    }
}
