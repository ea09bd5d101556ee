/*
 * STAND-IN: a small replacement for the company's servers, which can't be had here.
 * It answers GestUsuariosCom_C.php (login, logout, posicion) against the users in stubs/usuarios.txt
 * and serves stubs/www/ as the web tools and download server. It also stands for the licence server:
 * it always answers no GPS licences and GPS not activated.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServidorEmpresa {

    private final HttpServer servidor;
    private final Path www;
    private final Map<String, String[]> usuarios = new HashMap<>();   // usuario -> contraseña, nombre, id, código de cliente
    private final Set<String> sesiones = ConcurrentHashMap.newKeySet(); // ID_USUARIO_BD con sesión abierta
    public final Map<String, List<String>> posiciones = new ConcurrentHashMap<>(); // ID_USUARIO_BD -> "latitud,longitud"

    public ServidorEmpresa(Path stubs) throws IOException {
        for (String linea : Files.readAllLines(stubs.resolve("usuarios.txt"))) {
            String[] campos = linea.split(";");
            if (campos.length == 5 && !linea.startsWith("#")) usuarios.put(campos[0], campos);
        }
        www = stubs.resolve("www").toAbsolutePath().normalize();
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        if (ruta.endsWith("/GestUsuariosCom_C.php")) {
            Map<String, String> p = new HashMap<>();
            for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = par.split("=", 2);
                if (kv.length == 2) p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String id = p.getOrDefault("ID_USUARIO_BD", "");
            switch (p.getOrDefault("accion", "")) {
                case "login":
                    String[] u = usuarios.get(p.get("USUARIO"));
                    if (u == null || !u[1].equals(p.get("PASSWORD"))) {
                        responder(ex, 403, "text/plain", "Usuario o contraseña incorrectos");
                        return;
                    }
                    sesiones.add(u[3]);
                    responder(ex, 200, "application/json", login(u));
                    return;
                case "logout":
                    if (sesiones.remove(id)) responder(ex, 200, "text/plain", "OK");
                    else responder(ex, 403, "text/plain", "Sesión no abierta");
                    return;
                case "posicion":
                    if (!sesiones.contains(id)) {
                        responder(ex, 403, "text/plain", "Sesión no abierta");
                        return;
                    }
                    posiciones.computeIfAbsent(id, k -> new ArrayList<>()).add(p.get("LATITUD") + "," + p.get("LONGITUD"));
                    responder(ex, 200, "text/plain", "OK");
                    return;
                default:
                    responder(ex, 400, "text/plain", "Acción desconocida");
                    return;
            }
        }
        Path fichero = www.resolve(ruta.substring(1) + (ruta.endsWith("/") ? "index.html" : "")).normalize();
        if (!fichero.startsWith(www) || !Files.isRegularFile(fichero)) {
            responder(ex, 404, "text/plain", "No encontrado");
            return;
        }
        String tipo = URLConnection.guessContentTypeFromName(fichero.toString());
        enviar(ex, 200, tipo != null ? tipo : "application/octet-stream", Files.readAllBytes(fichero));
    }

    private String login(String[] u) {
        try {
            return new JSONObject()
                    .put("NOMBRE", u[2]).put("ID_USUARIO_BD", u[3])
                    .put("DOCUMENT_ROOT", www.toString()).put("VERSION", "3.1.0").put("CODIGOCLI", u[4])
                    .put("PASCON", "conexion-" + u[4]).put("IP", InetAddress.getLoopbackAddress().getHostAddress())
                    .put("PORT", String.valueOf(servidor.getAddress().getPort()))
                    .put("LICENCIAS_GPS", 0).put("ACTIVAR_GPS", false).put("MILISEGUNDOS_GPS", 0)
                    .put("MENSAJE_LICENCIAS", "Sin licencias de GPS contratadas")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void responder(HttpExchange ex, int codigo, String tipo, String texto) throws IOException {
        enviar(ex, codigo, tipo + "; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }
}
