/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/** Builds a request: a new object, then each value set through its setter. */
public class PermBuilder<T> {
    private final T target;

    private PermBuilder(T target) {
        this.target = target;
    }

    public static <T> PermBuilder<T> of(Supplier<T> supplier) {
        return new PermBuilder<>(supplier.get());
    }

    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(target, value);
        return this;
    }

    public T build() {
        return target;
    }
}
