/*
 * Creates and holds a pair of two values in public final fields, letting one method return two
 * results.
 */
package dk.zenberia.oxalis.as4.util;

public final class DataPairs {

    private DataPairs() {
    }

    public static <T1, T2> Tuple2<T1, T2> tuple(T1 t1, T2 t2) {
        return new Tuple2<>(t1, t2);
    }

    public static class Tuple2<T1, T2> {
        public final T1 t1;
        public final T2 t2;

        public Tuple2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }
    }
}
