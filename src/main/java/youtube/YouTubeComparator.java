package youtube;

import java.util.Comparator;

public class YouTubeComparator implements Comparator<Video> {
    @Override
    public int compare(Video a, Video b) {
        // Higher view count sorts first. Both counts must parse as int.
        return Integer.parseInt(a.statistics.viewCount) > Integer.parseInt(b.statistics.viewCount) ? -1 : 1;
    }


}
