/*
 * Robolectric tests of CategoryDatabase and ChannelDatabase covering table-name cleaning, the
 * twenty-row history limit, names with spaces, and deletion by stream.
 */
package app.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import model.category.ChannelEntry;
import model.category.ParentLiveCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * Uses id as the number, stream id and name suffix; a non-numeric id like "s1" parses to
     * number 0.
     */
    static ChannelEntry channel(String id) {
        return new ChannelEntry(id, "Channel " + id, id, "", "1", "0", "0", "", "", "0");
    }

    @Test
    public void categoriesAreStoredLoadedAndClearedUnderTheCleanedName() {
        CategoryDatabase db = new CategoryDatabase(RuntimeEnvironment.getApplication());
        Vector<ParentLiveCategory> rows = new Vector<>();
        rows.add(new ParentLiveCategory("7", "News", "0", 3));
        // Stored under "live-tv_1.2" and read back as "livetv12", so both names must clean to the
        // same table; "live:tv/1+2" must clear it too.
        db.insertCategories(rows, "live-tv_1.2");
        Vector<ParentLiveCategory> loaded = db.loadCategories("livetv12");
        assertEquals(1, loaded.size());
        assertEquals("News", loaded.get(0).categoryName);
        // The category's fourth constructor argument, 3, must come back as index.
        assertEquals(3, loaded.get(0).index);
        db.clearTable("live:tv/1+2");
        assertEquals(0, db.loadCategories("live-tv_1.2").size());
    }

    @Test
    public void historyKeepsTwentyRowsAndDropsTheFirstRowsStream() {
        ChannelDatabase db = new ChannelDatabase(RuntimeEnvironment.getApplication());
        // Twenty inserts fill the history exactly to its limit.
        for (int i = 1; i <= 20; i++) db.insertChannelWithHistory(channel("s" + i), "History");
        assertEquals(20, db.getChannelCount("History"));
        // The twenty-first insert must push out the oldest row, leaving s2 first and s21 last.
        db.insertChannelWithHistory(channel("s21"), "History");
        Vector<String> names = db.getChannelNames("History");
        assertEquals(20, names.size());
        assertEquals("Channel s2", names.get(0));
        assertEquals("Channel s21", names.get(19));
    }

    @Test
    public void channelsOfACategoryWhoseNameHasSpacesAreStoredAndRead() {
        ChannelDatabase db = new ChannelDatabase(RuntimeEnvironment.getApplication());
        Vector<ChannelEntry> rows = new Vector<>();
        rows.add(channel("a"));
        db.insertChannels(rows, "Channels Sports HD");
        assertEquals(1, db.getChannels("Channels Sports HD").size());
        db.clearTable("Channels Sports HD");
        assertEquals(0, db.getChannelCount("Channels Sports HD"));
    }

    @Test
    public void deleteChannelRemovesEveryRowOfItsStream() {
        ChannelDatabase db = new ChannelDatabase(RuntimeEnvironment.getApplication());
        db.insertChannel(channel("a"), "Fav");
        db.insertChannel(channel("b"), "Fav");
        // Stream a is inserted twice, so deleting it must remove both copies and leave only b.
        db.insertChannel(channel("a"), "Fav");
        db.deleteChannel(channel("a"), "Fav");
        Vector<ChannelEntry> left = db.getChannels("Fav");
        assertEquals(1, left.size());
        assertEquals("b", left.get(0).channelStreamId);
    }
}
