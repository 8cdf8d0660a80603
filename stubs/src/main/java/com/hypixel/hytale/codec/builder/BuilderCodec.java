// Stand-in for the Hytale server: builds an object from keyed values, field by field.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    /** A fresh object with every field whose key is present set from its value. */
    public T decode(Map<String, String> values) {
        T out = factory.get();
        for (Field<T, ?> f : fields) {
            if (values.containsKey(f.codec.getKey())) f.set(out, values.get(f.codec.getKey()));
        }
        return out;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void set(T target, String raw) { setter.accept(target, codec.decode(raw)); }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        /**
         * The getter is dropped in this stub, which only decodes; the Hytale codec also keeps it
         * to encode the object back.
         */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, List.copyOf(fields)); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
