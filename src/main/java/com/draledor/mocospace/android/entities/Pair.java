/*
 * Holds two final values. equals treats nulls correctly and hashCode agrees with it, so pairs work
 * as map keys and in lists compared by content.
 */
package com.draledor.mocospace.android.entities;

/**
 * Two values held together, e.g. a request parameter's name and value. Equal when both values are
 * equal, so lists of pairs compare by content.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof admits subclasses and ignores type arguments, so a Pair<String, Object>
        // equals a Pair<String, String> holding the same values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return (first == null ? pair.first == null : first.equals(pair.first))
                && (second == null ? pair.second == null : second.equals(pair.second));
    }

    @Override
    public int hashCode() {
        // Example: Pair("a", null) hashes to "a".hashCode() * 31; equal pairs always get equal
        // hashes.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair[" + first + ", " + second + "]";
    }
}
