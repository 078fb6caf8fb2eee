/*
 * Sorts items either by a float score or by channel number, depending on the mode fixed at
 * construction; the shared constants cover modes 0 through 5.
 */
package app.playlist.sort;

import model.category.ChannelEntry;

import java.util.Comparator;

/**
 * Comparator chosen by mode: 0 orders ScoredItems by their score, every other mode orders
 * ChannelEntry items by channel number.
 */
public final class PlayerOrderComparator implements Comparator {
    public static final PlayerOrderComparator BY_SCORE = new PlayerOrderComparator(0);
    public static final PlayerOrderComparator EXO_NORMAL_INDEX = new PlayerOrderComparator(1);
    public static final PlayerOrderComparator EXO_INDEX = new PlayerOrderComparator(2);
    public static final PlayerOrderComparator IJK_INDEX = new PlayerOrderComparator(3);
    public static final PlayerOrderComparator VLC_NORMAL_INDEX = new PlayerOrderComparator(4);
    public static final PlayerOrderComparator VLC_INDEX = new PlayerOrderComparator(5);
    /**
     * Any mode other than 0 to 4 falls into the default branch, which orders the same way as modes
     * 1 to 4.
     */
    public final int mode;

    public PlayerOrderComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // The casts throw ClassCastException if a ChannelEntry reaches mode 0, or if a
                // ScoredItem reaches any other mode.
                ScoredItem first = (ScoredItem) obj;
                ScoredItem second = (ScoredItem) obj2;
                // Float.compare gives a total order: NaN sorts after every other score, and -0.0
                // sorts before 0.0.
                return Float.compare(first.score, second.score);
            case 1:
                ChannelEntry ch1 = (ChannelEntry) obj;
                ChannelEntry ch2 = (ChannelEntry) obj2;
                // The sign of the difference sets the order, which is ascending: numbers 5 and 12
                // return -7, so channel 5 comes first.
                return ch1.number - ch2.number;
            case 2:
                ChannelEntry ch12 = (ChannelEntry) obj;
                ChannelEntry ch22 = (ChannelEntry) obj2;
                return ch12.number - ch22.number;
            case 3:
                ChannelEntry ch13 = (ChannelEntry) obj;
                ChannelEntry ch23 = (ChannelEntry) obj2;
                return ch13.number - ch23.number;
            case 4:
                ChannelEntry ch14 = (ChannelEntry) obj;
                ChannelEntry ch24 = (ChannelEntry) obj2;
                return ch14.number - ch24.number;
            default:
                ChannelEntry ch15 = (ChannelEntry) obj;
                ChannelEntry ch25 = (ChannelEntry) obj2;
                return ch15.number - ch25.number;
        }
    }
}
