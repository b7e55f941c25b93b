/*
 * Fills the instance fields of a zzby with random longs, runs new ll(state).a(null, null) once and
 * reads the fields back. The test expects that changing only bit 5 of every field changes nothing
 * but bit 5 of the result.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class llTest {

    /**
     * These are the non-static fields of zzby. round relies on getting them in the same order on
     * every call, so the i-th value goes into and comes out of the same field.
     */
    private static List<Field> words() {
        List<Field> words = new ArrayList<>();
        for (Field f : zzby.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                words.add(f);
            }
        }
        return words;
    }

    private static long[] round(long[] in) throws Exception {
        List<Field> words = words();
        zzby state = new zzby();
        for (int i = 0; i < in.length; i++) {
            // setLong needs each field to take a long, and in must not be longer than the field
            // list.
            words.get(i).setLong(state, in[i]);
        }
        jp round = new ll(state);
        round.a(null, null);
        long[] out = new long[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = words.get(i).getLong(state);
        }
        return out;
    }

    @Test
    public void oneRoundKeepsEachBitLaneApart() throws Exception {
        // A fixed seed, so every run starts from the same state.
        Random random = new Random(7);
        long[] state = new long[words().size()];
        for (int i = 0; i < state.length; i++) {
            state[i] = random.nextLong();
        }
        long[] out = round(state);
        assertNotEquals(java.util.Arrays.toString(state), java.util.Arrays.toString(out));

        // other bits in lane 5 of every word change only lane 5 of the result
        long lane = 1L << 5;
        long[] changed = state.clone();
        for (int i = 0; i < changed.length; i++) {
            // Bit 5 (mask 0x20) gets a random bit, and every other bit stays as in state.
            changed[i] = (changed[i] & ~lane) | (random.nextLong() & lane);
        }
        long[] outChanged = round(changed);
        for (int i = 0; i < out.length; i++) {
            assertEquals(out[i] & ~lane, outChanged[i] & ~lane);
        }
    }
}
