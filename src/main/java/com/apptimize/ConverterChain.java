/*
 * Chains two converters: convert applies first and then second, reverse undoes second and then
 * first, and the type queries report first's source type and second's target type.
 */
package com.apptimize;

public class ConverterChain<R, S, T> implements Converter<R, T> {
    private Converter<S, T> second;
    private Converter<R, S> first;

    private ConverterChain(Converter<S, T> second, Converter<R, S> first) {
        this.second = second;
        this.first = first;
    }

    /**
     * Takes second before first, which is the reverse of the order in which they run.
     */
    public static <R, S, T> ConverterChain<R, S, T> of(Converter<S, T> second, Converter<R, S> first) {
        return new ConverterChain<>(second, first);
    }

    @Override
    public T convert(R source) {
        return second.convert(first.convert(source));
    }

    @Override
    public R reverse(T target) {
        return first.reverse(second.reverse(target));
    }

    @Override
    public Class<R> getSourceType() {
        return first.getSourceType();
    }

    @Override
    public Class<? extends T> getTargetType() {
        return second.getTargetType();
    }
}
