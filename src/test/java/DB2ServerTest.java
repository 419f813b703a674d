/*
 * Starts two DB2 server processes from stubs/db2-server, one with no key store and one with a
 * PKCS12 key store made by keytool, then runs ./run against them and checks exit codes and output.
 * Static fields hold the ports, the key directory and the launched processes: startServers fills
 * them before any test, and stopServers destroys the processes after all tests. The last test
 * opens its own socket to capture the driver's first bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ./run against stubs/db2-server, one plain and one SSL server, each on its own database.
 */
public class DB2ServerTest {

  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  static final List<Process> servers = new ArrayList<>();
  static int plainPort;
  static int securePort;
  static String keyDir;

  /** Starts the stand-in on a free port, database "db" + port, and waits until the port accepts. */
  static int start(String keyStore) throws Exception {
    int port;
    // Binding port 0 lets the OS pick a free port; the socket is closed so the server process can
    // bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // With an empty keyStore the command ends in a space, which trim removes so split adds no
    // empty argument; "dir/key.p12 keypass1" splits into two arguments.
    String cmd = "stubs/db2-server " + port + " db" + port + " db2inst1 secret " + keyStore;
    servers.add(new ProcessBuilder(cmd.trim().split(" ")).inheritIO().start());
    // Polls up to 300 times, 100 ms apart (about 30 seconds), and returns as soon as one
    // connection succeeds.
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return port;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("stubs/db2-server did not start on " + port);
  }

  /** Runs ./run against the port and its database; the arguments are split on spaces. */
  static DB2ConnectionTest.Result connect(int port, String args) throws Exception {
    String cmd = "./run -h 127.0.0.1 -p " + port + " -db db" + port + " -u db2inst1 " + args;
    return DB2ConnectionTest.exec(cmd.split(" "));
  }

  @BeforeClass
  public static void startServers() throws Exception {
    // The trailing slash lets file names be appended directly.
    keyDir = dir.getRoot() + "/";
    // Creates a key pair in key.p12, exports its certificate to cert.arm, then imports that into
    // trust.p12, giving both CA forms that sslConnects uses.
    assertEquals(0, DB2ConnectionTest.exec("sh", "-c", "cd " + keyDir + " && keytool -genkeypair -alias db2 -keyalg RSA"
        + " -dname CN=localhost -keystore key.p12 -storepass keypass1 && keytool -exportcert -rfc -alias db2"
        + " -keystore key.p12 -storepass keypass1 -file cert.arm && keytool -importcert -noprompt -alias db2"
        + " -file cert.arm -keystore trust.p12 -storepass trustpw").code());
    plainPort = start("");
    securePort = start(keyDir + "key.p12 keypass1");
  }

  @AfterClass
  public static void stopServers() {
    servers.forEach(Process::destroy);
  }

  @Test
  public void plainConnect() throws Exception {
    DB2ConnectionTest.Result r = connect(plainPort, "-pwd secret");
    assertEquals(r.out(), 0, r.code());
    assertTrue(r.out(), r.out().startsWith("Connected to the database Success!\nRound Trip time: "));
    // Takes the text between "Round Trip time: " and " ms", so "Round Trip time: 3.5 ms" gives
    // "3.5".
    String ms = r.out().split("Round Trip time: ")[1].split(" ms")[0];
    assertTrue(r.out(), Double.parseDouble(ms) >= 0);
  }

  @Test
  public void wrongPasswordFails() throws Exception {
    DB2ConnectionTest.Result r = connect(plainPort, "-pwd wrong");
    assertEquals(1, r.code());
    // Expects TLSv1.3 to be tried first, then TLSv1.2, each failing with SQLSTATE=28000.
    assertTrue(r.out(), r.out().matches("Connection failure with : TLSv1.3 : .*SQLSTATE=28000\n"
        + "Connection failure with : TLSv1.2 : .*SQLSTATE=28000\n"));
  }

  @Test
  public void sslConnects() throws Exception {
    // A certificate file, then a trust store with its password.
    for (String ca : new String[] {"cert.arm", "trust.p12 -capassword trustpw"}) {
      DB2ConnectionTest.Result r = connect(securePort, "-pwd secret -ssl -ca " + keyDir + ca);
      assertEquals(r.out(), 0, r.code());
      assertTrue(r.out(), r.out().contains("Success!"));
    }
  }

  @Test
  public void db2rdsAsksForAesCredentials() throws Exception {
    ServerSocket server = new ServerSocket(0);
    CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
      // Reads the driver's first request, then refuses every other connection.
      try (server; Socket s = server.accept()) {
        // Closing the listener after the first accept makes later connection attempts fail.
        server.close();
        byte[] buf = new byte[4096];
        // Only the bytes from this single read, at most 4096, are hex-encoded.
        return HexFormat.of().formatHex(buf, 0, s.getInputStream().read(buf));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    // The socket closes without replying, so the run must exit with 1.
    DB2ConnectionTest.Result r = connect(server.getLocalPort(), "-pwd secret -db2rds");
    assertEquals(1, r.code());
    assertTrue(r.out(), r.out().contains("Connection failure with : TLSv1.2"));
    String hex = request.get();
    // Security mechanism 9 and encryption algorithm 2 (AES), as DRDA parameters.
    assertTrue(hex, hex.contains("000611a20009") && hex.contains("000619090002"));
  }
}
