package model.category;

import java.io.Serializable;

/** A live channel as the channel tables store it. */
public class ChannelEntry implements Serializable {
    public String channelNum;
    public String channelName;
    public String channelStreamId;
    public String channelStreamIcon;
    public String channelCatId;
    public String channelArchive;
    public String channelArchiveDuration;
    public String channelCurProgram;
    public String channelCurProgramProgress;
    public int channelListPosition;
    /** Ordering key: the channel's number. */
    public int number;
    /** Number of the slot in a rearranged list. */
    public int index;

    public ChannelEntry(String num, String name, String streamId, String icon, String catId, String archive,
                        String archiveDuration, String curProgram, String curProgramProgress, String listPosition) {
        channelNum = num;
        channelName = name;
        channelStreamId = streamId;
        channelStreamIcon = icon;
        channelCatId = catId;
        channelArchive = archive;
        channelArchiveDuration = archiveDuration;
        channelCurProgram = curProgram;
        channelCurProgramProgress = curProgramProgress;
        channelListPosition = parse(listPosition);
        number = index = parse(num);
    }

    /** The number in the text, or 0 when it holds none. */
    static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }
}
