/*
 * Stand-in server for the Amazon services that the scale side calls: EC2 DescribeInstances, Auto
 * Scaling DescribeAutoScalingGroups and UpdateAutoScalingGroup (HTTPS, the query protocol), and the
 * instance-metadata instance ID (HTTP). It holds the instances and groups of a data file and prints
 * each change it makes; it commands no machines. The first instance in the file is this machine.
 *
 * java -cp <jar> stubs.AwsStandIn <data file> <https port> <metadata http port>
 *
 * Data file lines:
 *   instance <id> <state> <public address> <private address> [<tag key>=<value> ...]
 *   group <name> <min> <max> <desired>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds the data file's instances and groups in memory and answers query-protocol calls over HTTPS
 * and instance-metadata reads over HTTP; unlike AWS, it checks no request signature, so unsigned
 * calls succeed.
 */
public class AwsStandIn {

    private final List<String[]> instances = new ArrayList<>();
    private final Map<String, int[]> groups = new LinkedHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        new AwsStandIn(Path.of(args[0])).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("AWS stand-in serving " + args[0] + " on https://localhost:" + args[1] + " and http://localhost:" + args[2]);
    }

    public AwsStandIn(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("instance")) {
                instances.add(words);
            } else if (words[0].equals("group")) {
                groups.put(words[1], new int[]{Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])});
            }
        }
    }

    /** Serves on loopback alone, until stop. */
    public void start(int httpsPort, int metadataPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        https.createContext("/", this::query);
        HttpServer metadata = HttpServer.create(new InetSocketAddress(loopback, metadataPort), 0);
        metadata.createContext("/", this::metadata);
        for (HttpServer server : List.of(https, metadata)) {
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A key made with keytool for this run; clients skip checking it. */
    private static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("aws-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void metadata(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The token comes back for any request method and is never checked on later reads, unlike
        // the metadata service, which issues tokens only on a PUT that carries a TTL header.
        if (path.equals("/latest/api/token")) {
            reply(exchange, 200, "stand-in-token");
        } else if (path.equals("/latest/meta-data/instance-id") && !instances.isEmpty()) {
            reply(exchange, 200, instances.get(0)[1]);
        } else {
            reply(exchange, 404, "");
        }
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String action = form.getOrDefault("Action", "");
        synchronized (this) {
            switch (action) {
                case "DescribeInstances" -> reply(exchange, 200, describeInstances());
                case "DescribeAutoScalingGroups" -> reply(exchange, 200, describeGroups(form));
                case "UpdateAutoScalingGroup" -> updateGroup(exchange, form);
                default -> reply(exchange, 400, error("InvalidAction", "No action " + action));
            }
        }
    }

    /**
     * Every instance is listed, each in a reservation of its own, whatever filters or instance IDs
     * the request names, whereas EC2 applies them.
     */
    private String describeInstances() {
        StringBuilder xml = new StringBuilder("<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>1</requestId><reservationSet>");
        for (String[] instance : instances) {
            xml.append("<item><reservationId>r-").append(instance[1]).append("</reservationId><instancesSet><item><instanceId>").append(instance[1])
                    .append("</instanceId><instanceState><name>").append(instance[2]).append("</name></instanceState><ipAddress>").append(instance[3])
                    .append("</ipAddress><privateIpAddress>").append(instance[4]).append("</privateIpAddress><tagSet>");
            for (int i = 5; i < instance.length; i++) {
                String[] tag = instance[i].split("=", 2);
                xml.append("<item><key>").append(tag[0]).append("</key><value>").append(tag[1]).append("</value></item>");
            }
            xml.append("</tagSet></item></instancesSet></item>");
        }
        return xml.append("</reservationSet></DescribeInstancesResponse>").toString();
    }

    private String describeGroups(Map<String, String> form) {
        StringBuilder xml = new StringBuilder("<DescribeAutoScalingGroupsResponse xmlns=\"http://autoscaling.amazonaws.com/doc/2011-01-01/\"><DescribeAutoScalingGroupsResult><AutoScalingGroups>");
        // A call that names no groups gets an empty list here, while Auto Scaling returns every
        // group.
        for (Map.Entry<String, String> field : form.entrySet()) {
            int[] sizes = groups.get(field.getValue());
            if (field.getKey().startsWith("AutoScalingGroupNames.member.") && sizes != null) {
                xml.append("<member><AutoScalingGroupName>").append(field.getValue()).append("</AutoScalingGroupName><MinSize>").append(sizes[0])
                        .append("</MinSize><MaxSize>").append(sizes[1]).append("</MaxSize><DesiredCapacity>").append(sizes[2]).append("</DesiredCapacity></member>");
            }
        }
        return xml.append("</AutoScalingGroups></DescribeAutoScalingGroupsResult><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></DescribeAutoScalingGroupsResponse>").toString();
    }

    private void updateGroup(HttpExchange exchange, Map<String, String> form) throws IOException {
        String name = form.get("AutoScalingGroupName");
        int[] sizes = groups.get(name);
        if (sizes == null) {
            reply(exchange, 400, error("ValidationError", "AutoScalingGroup name not found: " + name));
            return;
        }
        String[] fields = {"MinSize", "MaxSize", "DesiredCapacity"};
        StringBuilder change = new StringBuilder("group " + name + ":");
        // Sizes are stored without checking that min, desired and max stay in order, which Auto
        // Scaling refuses with a ValidationError.
        for (int i = 0; i < 3; i++) {
            if (form.containsKey(fields[i])) {
                int size = Integer.parseInt(form.get(fields[i]));
                change.append(' ').append(fields[i]).append(' ').append(sizes[i]).append(" -> ").append(size);
                sizes[i] = size;
            }
        }
        System.out.println(change);
        reply(exchange, 200, "<UpdateAutoScalingGroupResponse xmlns=\"http://autoscaling.amazonaws.com/doc/2011-01-01/\"><ResponseMetadata><RequestId>1</RequestId></ResponseMetadata></UpdateAutoScalingGroupResponse>");
    }

    private static String error(String code, String message) {
        return "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message + "</Message></Error><RequestId>1</RequestId></ErrorResponse>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
