/*
 * Stand-in for VK's servers, for runs and tests on this machine: one small HTTP server on
 * 127.0.0.1 that signs in without a page, serves wall.get from stubs/wall.json and draws photos.
 */
package com.calvetro.vkbadpsycho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkServer implements HttpHandler {
    HttpServer server;

    Set tokens = Collections.synchronizedSet(new HashSet());

    SecureRandom random = new SecureRandom();

    /**
     * When set, each photo breaks off halfway, as over a connection that drops.
     */
    volatile boolean dropPhotos;

    /**
     * Starts on the port given, or on a free one for 0.
     */
    public VkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher photo = Pattern.compile("/photo/(\\d+)x(\\d+)\\.png").matcher(path);
        if (dropPhotos && photo.matches()) {
            byte[] png = drawPhoto(Integer.parseInt(photo.group(1)), Integer.parseInt(photo.group(2)));
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(png, 0, png.length / 2);
            exchange.getResponseBody().flush();
            // The server closes the connection before the last chunk.
            throw new IOException("connection dropped");
        }
        try {
            if (path.equals("/authorize")) {
                Map query = parseForm(exchange.getRequestURI().getRawQuery());
                String token = new BigInteger(130, random).toString(32);
                tokens.add(token);
                // VK reports the signed-in user's own id as user_id; here it is only the number of
                // tokens issued so far, so the first sign-in gets 1.
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + token + "&expires_in=86400&user_id=" + tokens.size());
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/method/wall.get")) {
                // Parameters are read only from the request body; the real VK API also accepts
                // them in the query string, which this stub ignores.
                Map form = parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                send(exchange, "application/json; charset=utf-8", wallGet(form).getBytes("UTF-8"));
            } else if (photo.matches()) {
                send(exchange, "image/png", drawPhoto(Integer.parseInt(photo.group(1)), Integer.parseInt(photo.group(2))));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    String wallGet(Map form) throws Exception {
        if (!tokens.contains(form.get("access_token"))) {
            return "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: invalid access_token.\"}}";
        }
        String host = address().substring("http://".length());
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/wall.json")), "UTF-8").replace("HOST", host));
        JSONArray posts = new JSONArray();
        for (int i = 0; i < all.length(); i = i + 1) {
            if (String.valueOf(all.getJSONObject(i).getLong("to_id")).equals(form.get("owner_id"))) {
                posts.put(all.getJSONObject(i));
            }
        }
        int offset = Integer.parseInt((String) form.get("offset"));
        int count = Integer.parseInt((String) form.get("count"));
        JSONArray response = new JSONArray();
        response.put(posts.length());
        // VK allows at most 100 posts per wall.get call, but this stub honours any count.
        for (int i = offset; i < offset + count && i < posts.length(); i = i + 1) {
            response.put(posts.get(i));
        }
        return new JSONObject().put("response", response).toString();
    }

    static byte[] drawPhoto(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0x3a7d44);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map parseForm(String s) throws IOException {
        Map map = new HashMap();
        String[] pairs = s == null ? new String[0] : s.split("&");
        for (int i = 0; i < pairs.length; i = i + 1) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
