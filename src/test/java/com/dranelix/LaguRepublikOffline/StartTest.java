/*
 * Launches the screen once and checks its title, that the rows equal the shipped track titles, and
 * that the track title view shows the no-track text.
 */
package com.dranelix.LaguRepublikOffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startListsTheShippedSongs() {
        Audio556387 activity = Launcher.start(new Device()).get();

        assertEquals(activity.getString(R.string.Audio556387_activity_title), activity.getTitle().toString());
        assertArrayEquals(activity.getResources().getStringArray(R.array.Audio556387_track_titles), Launcher.rows(activity));
        assertEquals(activity.getString(R.string.no_track),
            Launcher.text(activity.getWindow().getDecorView(), R.id.track_title));
    }
}
