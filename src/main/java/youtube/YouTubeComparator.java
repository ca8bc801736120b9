package youtube;

import java.util.Comparator;

public class YouTubeComparator implements Comparator<Video> {
    @Override
    public int compare(Video a, Video b) {
        // Higher view count sorts first, equal counts compare equal. Both counts must parse as int.
        return Integer.compare(Integer.parseInt(b.statistics.viewCount), Integer.parseInt(a.statistics.viewCount));
    }


}
