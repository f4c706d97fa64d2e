package com.dratalix.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.function.Predicate;

/**
 * Waits for the database: writes run on AsyncTask threads and LiveData queries on Room's
 * executor, so their results reach the main thread a little later.
 */
public final class Rows {
    private Rows() {
    }

    public static <T> List<T> await(LiveData<List<T>> rows, Predicate<List<T>> done) {
        rows.observeForever(list -> { });
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (rows.getValue() != null && done.test(rows.getValue())) {
                return rows.getValue();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Rows not as expected: " + rows.getValue());
    }
}
