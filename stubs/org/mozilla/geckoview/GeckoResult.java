// Plain stand-in for GeckoView's GeckoResult, which no registry here serves: a value known at once.
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private final T value;

    private GeckoResult(T value) { this.value = value; }

    public static <T> GeckoResult<T> fromValue(T value) { return new GeckoResult<>(value); }

    public T getValue() { return value; }
}
