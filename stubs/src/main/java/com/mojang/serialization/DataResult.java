// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: only what this project calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Either a value or an error message, optionally with a partial value. */
public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final Supplier<String> message;

    private DataResult(R value, boolean hasValue, Supplier<String> message) {
        this.value = value;
        this.hasValue = hasValue;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, true, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, true, message); }

    public boolean isSuccess() { return message == null; }

    public boolean isError() { return message != null; }

    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, hasValue ? Optional.ofNullable(value) : Optional.empty())) : Optional.empty();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<R> resultOrPartial() { return hasValue ? Optional.ofNullable(value) : Optional.empty(); }

    public boolean hasResultOrPartial() { return hasValue; }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (!hasValue) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> fn) {
        if (isSuccess()) return success(fn.apply(value));
        return hasValue ? new DataResult<>(fn.apply(value), true, message) : new DataResult<>(null, false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> fn) {
        if (!hasValue) return new DataResult<>(null, false, message);
        DataResult<T> next = fn.apply(value);
        if (isSuccess()) return next;
        Supplier<String> combined = next.isError() ? () -> message.get() + "; " + next.message.get() : message;
        return new DataResult<>(next.value, next.hasValue, combined);
    }

    public <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> fn, DataResult<R2> other) {
        return flatMap(a -> other.map(b -> fn.apply(a, b)));
    }

    public DataResult<R> mapError(UnaryOperator<String> fn) {
        return isError() ? new DataResult<>(value, hasValue, () -> fn.apply(message.get())) : this;
    }

    public DataResult<R> setPartial(R partial) { return isError() ? new DataResult<>(partial, true, message) : this; }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (isSuccess()) return this;
        onError.accept(message.get());
        return hasValue ? success(value) : this;
    }

    public DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (isSuccess()) action.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (hasValue ? ": " + value : "") + "]";
    }

    /**
     * Unlike DataFixerUpper, where Error is itself a DataResult, this record is only a view built
     * by error() and passed to ifError, so it offers none of the result methods.
     */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() { return messageSupplier.get(); }
    }
}
