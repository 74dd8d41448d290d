/*
 * Stand-in for the Sentry server: a small HTTP server on loopback that takes
 * Sentry envelopes (POST /api/<project>/envelope/), prints the events in them
 * and keeps them for tests.
 */
package net.java.dalvinix.communicator.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sentry.JsonSerializer;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryEvent;
import io.sentry.SentryItemType;
import io.sentry.SentryOptions;
import io.sentry.protocol.Contexts;
import io.sentry.protocol.SentryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class SentryStandIn {
    /**
     * The events received, for tests to read.
     */
    public final List<SentryEvent> events = new CopyOnWriteArrayList<>();

    private final JsonSerializer mSerializer = new JsonSerializer(new SentryOptions());

    private final HttpServer mServer;

    /**
     * Starts the server on loopback.
     *
     * @param port the port, 0 for any free one
     */
    public SentryStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            // No auth header is read and the project id in the path is ignored. Sentry checks the
            // key and project and refuses a request it cannot match.
            SentryEnvelope envelope = exchange.getRequestURI().getPath().endsWith("/envelope/")
                ? mSerializer.deserializeEnvelope(body) : null;
            if (envelope == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            for (SentryEnvelopeItem item : envelope.getItems()) {
                // Only event items are kept, and other item types such as sessions are dropped,
                // whereas Sentry ingests them.
                if (item.getHeader().getType() == SentryItemType.Event) {
                    SentryEvent event = item.getEvent(mSerializer);
                    print(event);
                    events.add(event);
                }
            }
            // Answers with an empty body, whereas Sentry returns the received event id as JSON.
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void print(SentryEvent event) throws IOException {
        StringBuilder text = new StringBuilder("Sentry event " + event.getEventId());
        if (event.getExceptions() != null) {
            for (SentryException exception : event.getExceptions()) {
                text.append("\n  exception: ").append(exception.getType())
                    .append(": ").append(exception.getValue());
            }
        }
        Contexts contexts = event.getContexts();
        text.append("\n  user: ").append(toJson(event.getUser()))
            .append("\n  os: ").append(toJson(contexts.getOperatingSystem()))
            .append("\n  device: ").append(toJson(contexts.getDevice()))
            .append("\n  app: ").append(toJson(contexts.getApp()))
            .append("\n  tags: ").append(event.getTags())
            .append("\n  release: ").append(event.getRelease());
        System.out.println(text);
    }

    private String toJson(Object value) throws IOException {
        if (value == null) {
            return "none";
        }
        StringWriter json = new StringWriter();
        mSerializer.serialize(value, json);
        return json.toString();
    }

    /**
     * Runs the server until the process is stopped.
     *
     * @param args the port, as in the DSN of the host's configuration
     */
    public static void main(String[] args) throws IOException {
        SentryStandIn server = new SentryStandIn(Integer.parseInt(args[0]));
        System.out.println("Sentry stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
