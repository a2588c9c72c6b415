package stubs.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the messaging relay server, a small TCP server speaking the app's protocol:
 * "rec", SUCCESS, then "from#to#message%date#timer": the message is kept for "to", answer "0".
 * "get", SUCCESS, then a uid: one line "sender$message%date#message%date" per sender, then the
 * connection closes; delivered messages are dropped.
 * Usage: java -cp target/test-classes stubs.relay.RelayServer [port, default 7928]
 */
public class RelayServer implements Runnable {

    private final ServerSocket serverSocket;
    /** recipient uid → sender uid → "message%date" entries */
    private final Map<String, Map<String, List<String>>> mailboxes = new LinkedHashMap<>();

    public RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7928);
        System.out.println("Relay server listening on port " + server.getPort());
        server.run();
    }

    /**
     * Serves in a background thread; returns this server.
     */
    public RelayServer start() {
        Thread thread = new Thread(this, "relay-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("relay: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
        String command = reader.readLine();
        if (!"rec".equals(command) && !"get".equals(command)) {
            writer.println("ERROR");
            return;
        }
        writer.println("SUCCESS");
        String line = reader.readLine();
        if (line == null) {
            return;
        }
        synchronized (mailboxes) {
            if (command.equals("rec")) {
                String[] fields = line.split("#");
                if (fields.length < 3) {
                    writer.println("1");
                    return;
                }
                mailboxes.computeIfAbsent(fields[1], k -> new LinkedHashMap<>())
                        .computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields[2]);
                writer.println("0");
            } else {
                Map<String, List<String>> bySender = mailboxes.remove(line);
                if (bySender != null) {
                    for (Map.Entry<String, List<String>> sender : bySender.entrySet()) {
                        writer.println(sender.getKey() + "$" + String.join("#", sender.getValue()));
                    }
                }
            }
        }
    }
}
