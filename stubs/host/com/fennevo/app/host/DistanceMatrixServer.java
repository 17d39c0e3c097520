package com.fennevo.app.host;

import android.location.Address;

import com.google.maps.DistanceMatrixApi;
import com.google.maps.internal.ApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in (tests only): a loopback HTTP server answering the Distance Matrix requests that
 * google-maps-services 0.1.20 sends (GET /maps/api/distancematrix/json). The library builds each
 * URL from the public field hostName of its package-private DistanceMatrixApi.API_CONFIG
 * (default "https://maps.googleapis.com"); {@link #start()} sets it to this server by reflection,
 * {@link #stop()} sets it back. Origins and destinations ('|'-separated) are "lat,lng" or a text
 * looked up in ShadowPlaceGeocoder's place table; each element is the great-circle distance in
 * meters (Location.distanceBetween) with a duration at 50 km/h, or status NOT_FOUND for an unknown
 * place. The library rejects, before sending, an API key that does not start with "AIza".
 * {@link #hold()} keeps the answers back until {@link #release()}, as a slow network does.
 */
public class DistanceMatrixServer {

    private static final String DEFAULT_HOST = "https://maps.googleapis.com";
    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*");

    private static HttpServer sServer;
    private static volatile CountDownLatch sHold;

    /** Starts the server (once) and points the library's Distance Matrix requests at it. */
    public static synchronized void start() throws Exception {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/maps/api/distancematrix/json", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] body;
                    try {
                        CountDownLatch hold = sHold;
                        if (hold != null) hold.await();
                        body = answer(exchange.getRequestURI().getRawQuery()).toString().getBytes("UTF-8");
                    } catch (JSONException | InterruptedException e) {
                        throw new IOException(e);
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            sServer.start();
        }
        setHost("http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    public static void hold() {
        sHold = new CountDownLatch(1);
    }

    public static void release() {
        CountDownLatch hold = sHold;
        sHold = null;
        if (hold != null) hold.countDown();
    }

    public static synchronized void stop() throws Exception {
        release();
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        setHost(DEFAULT_HOST);
    }

    private static void setHost(String host) throws Exception {
        Field field = DistanceMatrixApi.class.getDeclaredField("API_CONFIG");
        field.setAccessible(true);
        ((ApiConfig) field.get(null)).hostName = host;
    }

    private static JSONObject answer(String rawQuery) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String[] origins = params.get("origins").split("\\|");
        String[] destinations = params.get("destinations").split("\\|");
        JSONArray rows = new JSONArray();
        for (String origin : origins) {
            double[] from = locate(origin);
            JSONArray elements = new JSONArray();
            for (String destination : destinations) {
                double[] to = locate(destination);
                if (from == null || to == null) {
                    elements.put(new JSONObject().put("status", "NOT_FOUND"));
                    continue;
                }
                long meters = Math.round(ShadowPlaceGeocoder.distanceMeters(from[0], from[1], to[0], to[1]));
                long seconds = Math.round(meters / (50 / 3.6));
                elements.put(new JSONObject().put("status", "OK")
                        .put("distance", new JSONObject().put("value", meters)
                                .put("text", String.format(Locale.US, "%.1f km", meters / 1000.0)))
                        .put("duration", new JSONObject().put("value", seconds)
                                .put("text", (seconds + 59) / 60 + " mins")));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        return new JSONObject().put("status", "OK")
                .put("origin_addresses", new JSONArray(Arrays.asList(origins)))
                .put("destination_addresses", new JSONArray(Arrays.asList(destinations)))
                .put("rows", rows);
    }

    /** "lat,lng" or a known place's coordinates; null for an unknown place. */
    private static double[] locate(String place) {
        Matcher m = LAT_LNG.matcher(place);
        if (m.matches()) {
            try {
                return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        Address address = ShadowPlaceGeocoder.findPlace(place);
        return address == null ? null : new double[]{address.getLatitude(), address.getLongitude()};
    }
}
