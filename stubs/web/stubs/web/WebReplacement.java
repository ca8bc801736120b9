// Stands in for the web the app reads: the news sites' RSS feeds, the Twitter API, the NBA data
// and stats hosts and the YouTube API. The start and the tests call install(); the app keeps its
// URLs and its HttpURLConnection code.
//
// Every http and https request is answered from a plain file under the root folder, the system
// property "web.root" (default "stubs/sample"), read at each request; a relative root is taken
// from the current directory. The file for a URL is:
//
//   <root>/<host><path>                    when the URL has none of the chosen parameters
//   <root>/<host><path>/<name>=<value>     when it has one (several: joined by "&", URL order)
//
// The chosen parameters are the ones that pick the data: screen_name, id, StatCategory, chart.
// Their values are URL-decoded. All other parameters (keys, counts, seasons...), the scheme, the
// port and the fragment are ignored. An empty path or one ending in "/" gets "index" added.
// Examples:
//   https://www.example.com/feed/  ->  <root>/www.example.com/feed/index
//   http://data.nba.net/10s/prod/v1/2016/players.json  ->  <root>/data.nba.net/10s/prod/v1/2016/players.json
//   https://api.twitter.com/1.1/statuses/user_timeline.json?exclude_replies=true&screen_name=NBA
//       ->  <root>/api.twitter.com/1.1/statuses/user_timeline.json/screen_name=NBA
//   https://stats.nba.com/stats/leagueLeaders?LeagueID=00&Season=2017-18&StatCategory=PTS
//       ->  <root>/stats.nba.com/stats/leagueLeaders/StatCategory=PTS
//   https://api.twitter.com/1.1/trends/place.json?id=23424977
//       ->  <root>/api.twitter.com/1.1/trends/place.json/id=23424977
//   https://www.googleapis.com/youtube/v3/videos?chart=mostPopular&regionCode=US&key=K
//       ->  <root>/www.googleapis.com/youtube/v3/videos/chart=mostPopular
// A file that exists answers 200 with its bytes; a missing one answers 404.
//
// Two URLs are answered without a file:
//   api.twitter.com/1.1/search/tweets.json?q=WORDS  ->  {"statuses":[...]} holding the tweets of
//       every file in <root>/api.twitter.com/1.1/statuses/user_timeline.json/ whose "text" holds
//       every word of q, ignoring case. Words starting with "-" (-filter:retweets) are skipped;
//       no words gives all the tweets.
//   api.twitter.com/oauth2/token  ->  a POST with "Authorization: Basic ..." gets
//       {"token_type":"bearer","access_token":"<new random token>"}; anything else gets 403.
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class WebReplacement {

    static final List<String> CHOSEN = Arrays.asList("screen_name", "id", "StatCategory", "chart");

    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(new Factory());
        } catch (Error e) {
            // Already set (the JVM allows it once), e.g. by this class from another class loader.
            // That factory reads the root at each request, so it keeps answering.
        }
    }

    static class Factory implements URLStreamHandlerFactory {
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return new URLStreamHandler() {
                protected URLConnection openConnection(URL u) {
                    return new WebConnection(u);
                }
            };
        }
    }

    static File root() {
        return new File(System.getProperty("web.root", "stubs/sample"));
    }

    static String param(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    /** The file that answers this URL, following the rule at the top. */
    public static File fileFor(URL url) {
        String path = url.getPath();
        if (path.isEmpty()) {
            path = "/";
        }
        if (path.endsWith("/")) {
            path = path + "index";
        }
        String chosen = "";
        if (url.getQuery() != null) {
            for (String part : url.getQuery().split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0 && CHOSEN.contains(part.substring(0, eq))) {
                    chosen += (chosen.isEmpty() ? "" : "&") + part.substring(0, eq) + "=" + param(part.substring(eq + 1));
                }
            }
        }
        File file = new File(root(), url.getHost() + path);
        return chosen.isEmpty() ? file : new File(file, chosen);
    }

    /** The search answer for the q parameter of a search/tweets.json URL. */
    static String search(URL url) throws IOException {
        String q = "";
        if (url.getQuery() != null) {
            for (String part : url.getQuery().split("&")) {
                if (part.startsWith("q=")) {
                    q = param(part.substring(2));
                }
            }
        }
        JsonArray found = new JsonArray();
        File[] files = new File(root(), "api.twitter.com/1.1/statuses/user_timeline.json").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (JsonElement tweet : new Gson().fromJson(json, JsonArray.class)) {
                    if (holdsWords(tweet.getAsJsonObject(), q)) {
                        found.add(tweet);
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("statuses", found);
        return answer.toString();
    }

    static boolean holdsWords(JsonObject tweet, String q) {
        String text = tweet.has("text") ? tweet.get("text").getAsString().toLowerCase() : "";
        for (String word : q.toLowerCase().split("\\s+")) {
            if (!word.isEmpty() && !word.startsWith("-") && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
