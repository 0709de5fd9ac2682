// Stand-in for the ad server that AdRecordManager.loadAd asks for its ad image: a small HTTP
// server on 127.0.0.1 that answers /show.php with a blank placeholder PNG. The ad URLs in the
// program stay as they are; the phone's JVM reaches this server through its proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). Start: java -cp target/classes AdServer [port]
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public final class AdServer {
    public static HttpServer start(int port) throws Exception {
        BufferedImage blank = new BufferedImage(120, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blank, "png", png);
        final byte[] image = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/show.php", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Ad server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
