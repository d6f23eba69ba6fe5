package com.meltevia.wenote.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for the feedback e-mail service, here because that service can't be had. It listens
 * on this machine's loopback and keeps every message POSTed to "/send" (the JSON body that
 * c.EmailUtils sends) in memory instead of mailing it. The app reaches it through the
 * EMAIL_SERVICE_URL setting (network.Utils), e.g. "http://localhost:PORT/".
 *
 * Run alone: java com.meltevia.wenote.stub.EmailServiceStandIn [port]
 */
public class EmailServiceStandIn {
    private final HttpServer server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts listening; port 0 picks a free port.
     */
    public EmailServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/send", exchange -> {
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                messages.add(readAll(exchange.getRequestBody()));
                status = 200;
            } else {
                status = 405;
            }
            byte[] body = (status == 200 ? "OK" : "Method Not Allowed").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The base URL of the service, ending with "/".
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * The JSON bodies received so far, oldest first.
     */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        EmailServiceStandIn service = new EmailServiceStandIn(port);
        System.out.println("E-mail service stand-in at " + service.getUrl() + "send");
    }
}
