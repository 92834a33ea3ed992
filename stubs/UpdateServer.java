/*
 * Stand-in for the app's update server, for tests and tries on this machine only: it zips a bundle
 * folder and serves it over HTTPS on 127.0.0.1:443 as updates.example, with a version.json signed by
 * stubs/ota-private.der (the private half of src/main/assets/ota-public.der), as OtaUpdates fetches
 * it. The certificate is stubs/updates.p12; stubs/trust.p12 and stubs/hosts point a JVM at it.
 *
 * From the project folder: java stubs/UpdateServer.java <bundle folder> <build> <sequence> [<apk version> <apk versionCode>]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        String build = args[1];
        long sequence = Long.parseLong(args[2]);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) { paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        StringBuilder files = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(path);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(bytes);
                zip.closeEntry();
                files.append(files.length() == 0 ? "" : ",").append('"').append(name).append("\":\"").append(sha256(bytes)).append('"');
            }
        }
        byte[] archive = zipped.toByteArray();
        String zip = "downloads/corner-pets-ota-" + sequence + "-" + build.substring(build.length() - 12) + ".zip";
        byte[] payload = ("{\"format\":1,\"app\":\"com.rentevan.cornerpets\",\"minBridge\":1,\"maxBridge\":3,\"saveVersion\":3,\"build\":\"" + build
            + "\",\"sequence\":" + sequence + ",\"zip\":\"" + zip + "\",\"bytes\":" + archive.length + ",\"sha256\":\"" + sha256(archive)
            + "\",\"files\":{" + files + "}}").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of("stubs", "ota-private.der")))));
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        String version = "{\"ota2\":{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\"" + base64.encodeToString(signer.sign()) + "\"}"
            + (args.length > 4 ? ",\"apk\":{\"version\":\"" + args[3] + "\",\"versionCode\":" + Integer.parseInt(args[4]) + "}" : "") + "}";
        Map<String, byte[]> routes = Map.of("/corner-pets/version.json", version.getBytes(StandardCharsets.UTF_8), "/corner-pets/" + zip, archive);

        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/updates.p12")) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = routes.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + build + " at https://updates.example/corner-pets/" + zip);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
