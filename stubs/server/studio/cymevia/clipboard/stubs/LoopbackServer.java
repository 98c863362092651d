/*
 * The HTTP server that the backend and Drive replacements share: bound to loopback on a free port,
 * each request handled on a daemon thread by the replacement's handle().
 */
package studio.cymevia.clipboard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LoopbackServer {
    private final String threadName;
    private HttpServer server;
    private ExecutorService executor;

    protected LoopbackServer(String threadName) {
        this.threadName = threadName;
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public synchronized LoopbackServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
