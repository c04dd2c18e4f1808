/*
 * Stand-in for the positioning server behind PositioningApi (POST v2/positioning), which is not
 * available here. It places a Wi-Fi scan from a table of known access points (a CSV file with the
 * columns mac, buildingId, floorId, ordinal, code, lat, lon): the building and floor are those of
 * the strongest known access point in the scan, and the candidate positions are the known access
 * points of the scan on that floor. A request with buildingId and floorId is placed on that floor
 * only. A scan with no known access point is answered with HTTP 404 and code 1001010.
 *
 * Run: java positioningserver.PositioningServer <port> <table.csv>
 */
package positioningserver;

import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.model.dto.LatLon;
import com.bramerel.positioning.positioning.model.dto.PositioningRequestBody;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;
import com.bramerel.positioning.positioning.model.dto.WIFIData;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PositioningServer {

    /** Code of a scan that cannot be placed. */
    public static final int NOT_PLACED = 1001010;

    private final Gson gson = new Gson();
    /** Known access points by lower-case MAC. */
    private final Map<String, AccessPoint> accessPoints = new HashMap<>();
    private final HttpServer server;

    private static class AccessPoint {
        String buildingId;
        BramerelFloor floor;
        LatLon position;
    }

    public PositioningServer(int port, Path table) throws IOException {
        List<String> lines = Files.readAllLines(table, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",");
            if (cells.length < 7) {
                continue;
            }
            AccessPoint accessPoint = new AccessPoint();
            accessPoint.buildingId = cells[1].trim();
            accessPoint.floor = new BramerelFloor(cells[2].trim(), Integer.parseInt(cells[3].trim()), cells[4].trim());
            accessPoint.position = new LatLon(Double.parseDouble(cells[5].trim()), Double.parseDouble(cells[6].trim()));
            accessPoints.put(cells[0].trim().toLowerCase(Locale.ROOT), accessPoint);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/positioning", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, PositioningResponseBody.builder().code(405).message("POST only").build());
            return;
        }
        PositioningRequestBody request = gson.fromJson(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), PositioningRequestBody.class);
        PositioningResponseBody response = place(request);
        send(exchange, response.getCode() == null ? 200 : 404, response);
    }

    private PositioningResponseBody place(PositioningRequestBody request) {
        List<WIFIData> scan = request == null || request.getWifiDataList() == null
                ? Collections.emptyList() : request.getWifiDataList();
        List<AccessPoint> matched = new ArrayList<>();
        AccessPoint strongest = null;
        int strongestRssi = Integer.MIN_VALUE;
        for (WIFIData wifiData : scan) {
            AccessPoint accessPoint = wifiData.getMac() == null ? null : accessPoints.get(wifiData.getMac().toLowerCase(Locale.ROOT));
            if (accessPoint == null || !onRequestedFloor(request, accessPoint)) {
                continue;
            }
            matched.add(accessPoint);
            int rssi = wifiData.getRssi() == null ? Integer.MIN_VALUE : wifiData.getRssi();
            if (strongest == null || rssi > strongestRssi) {
                strongest = accessPoint;
                strongestRssi = rssi;
            }
        }
        if (strongest == null) {
            return PositioningResponseBody.builder().code(NOT_PLACED).message("No known access point in the scan").build();
        }
        List<LatLon> latLons = new ArrayList<>();
        for (AccessPoint accessPoint : matched) {
            if (accessPoint.buildingId.equals(strongest.buildingId) && accessPoint.floor.equals(strongest.floor)) {
                latLons.add(accessPoint.position);
            }
        }
        return PositioningResponseBody.builder()
                .buildingId(strongest.buildingId)
                .floors(Collections.singletonList(strongest.floor))
                .latLons(latLons)
                .build();
    }

    private static boolean onRequestedFloor(PositioningRequestBody request, AccessPoint accessPoint) {
        return request.getBuildingId() == null || request.getFloorId() == null
                || (request.getBuildingId().equals(accessPoint.buildingId) && request.getFloorId().equals(accessPoint.floor.getId()));
    }

    private void send(HttpExchange exchange, int status, PositioningResponseBody body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PositioningServer <port> <table.csv>");
            System.exit(2);
        }
        PositioningServer server = new PositioningServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("Positioning server stand-in on http://localhost:" + args[0] + "/v2/positioning");
    }
}
