// Stand-in for the geo search service the app calls at
// http://geosearch.example/GeoServices/<service>?W=...&R=..&L=..&F=json and
// http://utils.geoservice.example/GeoServices/Zalrotro_FindVets.ashx?W=... (EmergencyActivity).
// It resolves W against /stubs/locations.tsv and searches /stubs/places.tsv by distance.
package com.zalrotro.pethealth.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public class GeoSearchServer implements HttpHandler {
    private static final Map<String, String> KINDS = Map.of(
            "Zalrotro_FindVets.ashx", "vet", "Zalrotro_FindGroomers.ashx", "groomer",
            "Zalrotro_FindKennels.ashx", "kennel", "Zalrotro_FindDogParks.ashx", "dogpark");

    private final List<String[]> places = StubServers.readTsv("/stubs/places.tsv");
    private final List<String[]> locations = StubServers.readTsv("/stubs/locations.tsv");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String kind = KINDS.get(path.substring(path.lastIndexOf('/') + 1));
        if (kind == null) {
            StubServers.send(ex, 404, "{\"error\":\"unknown service\"}");
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        double radius = number(q.get("R"), 20);
        int limit = (int) number(q.get("L"), 50);
        double[] center = resolve(q.getOrDefault("W", ""));
        List<Object[]> hits = new ArrayList<>(); // {row, miles}
        if (center != null) {
            for (String[] p : places) {
                if (!p[0].equals(kind)) continue;
                double miles = miles(center[0], center[1], Double.parseDouble(p[8]), Double.parseDouble(p[9]));
                if (miles <= radius) hits.add(new Object[] {p, miles});
            }
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
        StringBuilder sb = new StringBuilder("{\"Result\":[");
        for (int i = 0; i < hits.size() && i < limit; i++) {
            String[] p = (String[]) hits.get(i)[0];
            if (i > 0) sb.append(',');
            sb.append("{\"Firm_Name\":").append(JSONObject.quote(p[1]))
              .append(",\"Address\":").append(JSONObject.quote(p[2]))
              .append(",\"City\":").append(JSONObject.quote(p[3]))
              .append(",\"State\":").append(JSONObject.quote(p[4]))
              .append(",\"ZipCode\":").append(JSONObject.quote(p[5]))
              .append(",\"Phone\":").append(JSONObject.quote(p[6]))
              .append(",\"Email\":").append(JSONObject.quote(p[7]))
              .append(",\"Miles\":").append(JSONObject.quote(String.format(Locale.US, "%.1f", (Double) hits.get(i)[1])))
              .append(",\"Longitude\":").append(JSONObject.quote(p[9]))
              .append(",\"Latitude\":").append(JSONObject.quote(p[8]))
              .append(",\"PreferredVendor\":").append(JSONObject.quote(Boolean.parseBoolean(p[10]) ? "True" : "False"))
              .append('}');
        }
        StubServers.send(ex, 200, sb.append("]}").toString());
    }

    /** W is "city", "city state", "zip" or "city state zip"; returns {lat, lon} or null. */
    double[] resolve(String w) {
        List<String> tokens = new ArrayList<>(List.of(norm(w).split(" ")));
        tokens.removeIf(String::isEmpty);
        String zip = null, state = null;
        if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).matches("\\d{5}(-\\d{4})?")) {
            zip = tokens.remove(tokens.size() - 1).substring(0, 5);
        }
        if (tokens.size() > 1 && tokens.get(tokens.size() - 1).matches("[a-z]{2}")) {
            state = tokens.remove(tokens.size() - 1);
        }
        String city = String.join(" ", tokens);
        for (String[] l : locations) {
            if (l[2].equals(zip)) return new double[] {Double.parseDouble(l[3]), Double.parseDouble(l[4])};
        }
        for (String[] l : locations) {
            if (!city.isEmpty() && norm(l[0]).equals(city) && (state == null || norm(l[1]).equals(state))) {
                return new double[] {Double.parseDouble(l[3]), Double.parseDouble(l[4])};
            }
        }
        return null;
    }

    /** Lower case, no '.' or ',', single spaces, "saint" as "st". */
    private static String norm(String s) {
        String t = (" " + s.toLowerCase(Locale.US).replaceAll("[.,]", " ") + " ").replaceAll("\\s+", " ");
        return t.replace(" saint ", " st ").trim();
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) { // a stray '%' from the unencoded EmergencyActivity search
                v = v.replace('+', ' ');
            }
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static double number(String s, double dflt) {
        try {
            return s == null ? dflt : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
