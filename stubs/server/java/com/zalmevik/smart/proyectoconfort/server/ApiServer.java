package com.zalmevik.smart.proyectoconfort.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Working replacement of the app's REST server, for the tests and the start example only: plain
 * HTTP on loopback, serving the endpoints that Requester calls. Users, sessions and surveys live in
 * memory; the topics and their questions come from categorias.json. Every success answers a JSON
 * object whose "data" member holds the result; every refusal a 4xx status with
 * {"message": "..."}.
 */
public class ApiServer {

    private static final Pattern PREGUNTAS = Pattern.compile("/categorias/(\\d+)/preguntas");

    private static ApiServer shared;

    private final HttpServer server;
    private final JsonArray categorias;
    private final Map<String, Map<String, String>> usersByEmail = new HashMap<>();
    private final Map<String, Map<String, String>> usersByUid = new HashMap<>();
    /** Session token to the user it signed in. */
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final List<JsonObject> encuestas = new ArrayList<>();

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/categorias.json")) {
            categorias = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The one server of this JVM, started at the first call, with the app pointed at it through
     * the proyectoconfort.api.url system property that Requester reads.
     */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = new ApiServer();
            System.setProperty("proyectoconfort.api.url", shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The surveys stored so far, each as answered back to the app. */
    public synchronized List<JsonObject> encuestas() {
        return new ArrayList<>(encuestas);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            String body = read(exchange.getRequestBody());
            reply.add("data", route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    body, exchange.getRequestHeaders().getFirst("AUTHENTICATION")));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply.addProperty("message", refusal.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(String route, String body, String token) throws IOException {
        Matcher preguntas = PREGUNTAS.matcher(route.substring(route.indexOf(' ') + 1));
        switch (route) {
            case "POST /usuarios/create":
                return create(form(body));
            case "POST /usuarios/login":
                return login(form(body));
            case "GET /categorias":
                JsonArray list = new JsonArray();
                for (JsonElement categoria : categorias) {
                    JsonObject item = new JsonObject();
                    item.add("id", categoria.getAsJsonObject().get("id"));
                    item.add("nombre", categoria.getAsJsonObject().get("nombre"));
                    list.add(item);
                }
                return list;
            case "POST /encuestas/create":
                return encuesta(body, token);
            default:
                if (route.startsWith("GET ") && preguntas.matches()) {
                    return categoria(Integer.parseInt(preguntas.group(1))).get("preguntas");
                }
                throw new Refusal(404, "Recurso no encontrado");
        }
    }

    private JsonObject create(Map<String, String> form) {
        String provider = String.valueOf(form.get("provider"));
        Map<String, String> user;
        if (provider.equals("NORMAL")) {
            require(form, "nombre", "email", "telefono", "password");
            if (usersByEmail.containsKey(form.get("email"))) {
                throw new Refusal(409, "El correo ya está registrado");
            }
            user = form;
            usersByEmail.put(form.get("email"), user);
        } else if (provider.equals("FACEBOOK")) {
            require(form, "uid", "token");
            user = usersByUid.get(form.get("uid"));
            if (user == null) {
                user = form;
                usersByUid.put(form.get("uid"), user);
            }
        } else {
            throw new Refusal(400, "Proveedor no válido");
        }
        return session(user, form.get("device_description"));
    }

    private JsonObject login(Map<String, String> form) {
        require(form, "email", "password");
        Map<String, String> user = usersByEmail.get(form.get("email"));
        if (user == null || !user.get("password").equals(form.get("password"))) {
            throw new Refusal(401, "Correo o contraseña incorrectos");
        }
        return session(user, form.get("device_description"));
    }

    private JsonObject session(Map<String, String> user, String device) {
        JsonObject session = new JsonObject();
        String token = UUID.randomUUID().toString();
        session.addProperty("token", token);
        session.addProperty("expiration_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30))));
        session.addProperty("refresh_token", UUID.randomUUID().toString());
        session.addProperty("provider", user.get("provider"));
        session.addProperty("nombre", device);
        sessions.put(token, user);
        return session;
    }

    private JsonObject encuesta(String body, String token) {
        if (token == null || !sessions.containsKey(token)) {
            throw new Refusal(401, "Sesión no válida");
        }
        JsonObject encuesta;
        try {
            encuesta = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "Encuesta no válida");
        }
        JsonArray items = encuesta.has("items") ? encuesta.getAsJsonArray("items") : new JsonArray();
        if (!encuesta.has("latitude") || !encuesta.has("longitude") || items.size() == 0) {
            throw new Refusal(400, "Encuesta incompleta");
        }
        for (JsonElement item : items) {
            if (!isAnswer(item.getAsJsonObject().get("pregunta_id").getAsInt(),
                    item.getAsJsonObject().get("respuesta_id").getAsInt())) {
                throw new Refusal(400, "Respuesta no válida: " + item);
            }
        }
        encuesta.addProperty("id", encuestas.size() + 1);
        encuestas.add(encuesta);
        return encuesta;
    }

    private boolean isAnswer(int preguntaId, int respuestaId) {
        for (JsonElement categoria : categorias) {
            for (JsonElement pregunta : categoria.getAsJsonObject().getAsJsonArray("preguntas")) {
                if (pregunta.getAsJsonObject().get("id").getAsInt() == preguntaId) {
                    for (JsonElement respuesta : pregunta.getAsJsonObject().getAsJsonArray("respuestas")) {
                        if (respuesta.getAsJsonObject().get("id").getAsInt() == respuestaId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private JsonObject categoria(int id) {
        for (JsonElement categoria : categorias) {
            if (categoria.getAsJsonObject().get("id").getAsInt() == id) {
                return categoria.getAsJsonObject();
            }
        }
        throw new Refusal(404, "Categoría no encontrada");
    }

    private static void require(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.get(name) == null || form.get(name).isEmpty()) {
                throw new Refusal(400, "Falta el campo " + name);
            }
        }
    }

    /** Reads a form body whatever Content-Type came with it. */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
