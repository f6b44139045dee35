/*
 * Checks that OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds counts only ids it was not
 * given before and remembers every id it counts, so each assertion depends on the calls before it.
 */
package com.draledor.mocospace.android.db;

import static org.junit.Assert.assertEquals;

import com.draledor.mocospace.android.AppTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class OfflineMessageDBTest {
    @Test
    public void idsNeverSeenAreCountedOnce() {
        // All three ids are new, so the count is 3; they are now remembered.
        assertEquals(3, OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(new HashSet<Integer>(Arrays.asList(5001, 5002, 5003))));
        // Only 5004 is new here, because 5002 and 5003 were counted by the previous call.
        assertEquals(1, OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(new HashSet<Integer>(Arrays.asList(5002, 5003, 5004))));
        // Both ids are already known, and an empty set also gives 0.
        assertEquals(0, OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(new HashSet<Integer>(Arrays.asList(5001, 5004))));
        assertEquals(0, OfflineMessageDB.getCountOfNeverSeenOfflineMessageIds(new HashSet<Integer>()));
    }
}
