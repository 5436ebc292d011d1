/*
 * Checks the Playlist behaviour that the screens' buttons depend on, using the three-track list
 * that the Audio263136 screen builds from its four resource arrays. Each test takes a fresh list
 * from screenList. assertMoves steps the list forward or back and checks both the returned flag
 * and the resulting index. The tests cover the three repeat modes, shuffling without moving any
 * row's item, and an AudioItem's round trip through a Parcel.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules of the playlist that the screens' next, previous and shuffle buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio263136's list, built as the screen builds it. */
    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio263136/playlist_649141_617121_263136";
        // items reads the track files, titles, descriptions and types from these four arrays,
        // which gives the three tracks the tests expect.
        return builder.items(context, R.array.Audio263136_track_files, R.array.Audio263136_track_titles,
                R.array.Audio263136_track_descriptions, R.array.Audio263136_track_types).build();
    }

    /**
     * next chooses between a MANUAL advance (a user's step) and previous; moved is the expected
     * return value and index is the expected current index after the call.
     */
    private static void assertMoves(Playlist list, boolean next, boolean moved, int index) {
        assertEquals(moved, next ? list.advance(Playlist.AdvanceType.MANUAL) : list.previous());
        assertEquals(index, list.currentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = screenList();
        assertEquals(3, list.size());
        list.repeatMode = Playlist.RepeatMode.OFF;
        // A fresh list's first MANUAL advance reports a move and lands on 0, not 1.
        assertMoves(list, true, true, 0);
        assertMoves(list, true, true, 1);
        assertMoves(list, true, true, 2);
        // With repeat OFF the last track is an end: advance returns false and the index stays at
        // 2, just as previous stops at 0 further down.
        assertMoves(list, true, false, 2);
        assertMoves(list, false, true, 1);
        assertMoves(list, false, true, 0);
        assertMoves(list, false, false, 0);

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advance from 2 goes back to
        // 0.
        assertMoves(list, false, true, 2);
        assertMoves(list, true, true, 0);

        // Repeat one: the user's steps move and wrap; only a track's end keeps the track.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertMoves(list, false, true, 2);
        assertMoves(list, true, true, 0);
        assertMoves(list, true, true, 1);
        // An AUTOMATIC advance still reports true under ONE_TRACK, yet the index stays at 1.
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, list.currentIndex());
    }

    @Test
    public void shuffleKeepsEachRowsItemAndPlaysEveryTrackOnce() {
        Playlist list = screenList();
        // The items are kept by row so the check after the shuffle can compare them by identity.
        AudioItem[] rows = {list.itemAt(0), list.itemAt(1), list.itemAt(2)};
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        for (int i = 0; i < rows.length; i++) {
            // Shuffling must not reorder rows, so each position still yields the very same object;
            // the play order is kept apart from the row positions.
            assertSame(rows[i], list.itemAt(i));
        }
        assertTrue(list.sameOrderAs(list));

        Set<Integer> played = new HashSet<Integer>();
        played.add(list.currentIndex());
        // The loop ends only when advance returns false; Set.add returns false for an index seen
        // before, which fails the assertion on any repeat.
        while (list.advance(Playlist.AdvanceType.MANUAL)) {
            assertTrue("played twice: " + list.currentIndex(), played.add(list.currentIndex()));
        }
        // Three distinct indices from a three-track list means every track was reached exactly
        // once.
        assertEquals(3, played.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = screenList().itemAt(0);
        // Album is left unset so the copy must carry its null through the Parcel.
        item.artist = "Sekar Lemah";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read starts where the write ended unless the position is rewound to 0.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item.title, copy.title);
        assertEquals(item.description, copy.description);
        assertEquals("Sekar Lemah", copy.artist);
        assertEquals(null, copy.album);
        assertEquals("2024", copy.year);
        assertTrue(copy.sameAs(item));
        assertTrue(copy.isAsset());
        // The empty item must not count as the same track.
        assertFalse(copy.sameAs(AudioItem.empty()));
    }
}
