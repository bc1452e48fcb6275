// Stand-in for the blog feed the app reads at http://pipes.yahoo.com/pipes/pipe.run?...&_render=json
// (BlogListActivity, AsyncTaskActivity). Serves the posts of /stubs/blog-posts.tsv newest first as
// {"value":{"items":[{"title","description","link","pubDate"}, ...]}}.
package com.zalrotro.pethealth.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONObject;

public class BlogFeedServer implements HttpHandler {
    private final List<String[]> posts = new ArrayList<>(StubServers.readTsv("/stubs/blog-posts.tsv"));

    public BlogFeedServer() {
        posts.sort(Comparator.comparing(
                (String[] p) -> ZonedDateTime.parse(p[0], DateTimeFormatter.RFC_1123_DATE_TIME)).reversed());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/pipe.run")) {
            StubServers.send(ex, 404, "{\"error\":\"unknown pipe\"}");
            return;
        }
        // The query is ignored, so every pipe id and _render format gets this one JSON feed,
        // unlike Yahoo Pipes, which picks pipe and format from them.
        StringBuilder sb = new StringBuilder("{\"value\":{\"items\":[");
        for (int i = 0; i < posts.size(); i++) {
            String[] p = posts.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"title\":").append(JSONObject.quote(p[1]))
              .append(",\"description\":").append(JSONObject.quote(p[3]))
              .append(",\"link\":").append(JSONObject.quote(p[2]))
              .append(",\"pubDate\":").append(JSONObject.quote(p[0]))
              .append('}');
        }
        StubServers.send(ex, 200, sb.append("]}}").toString());
    }
}
