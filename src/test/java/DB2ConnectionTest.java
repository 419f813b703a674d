import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs ./run as a user does, for the jobs that need no server.
 */
public class DB2ConnectionTest {

  /** A command's exit code and output, standard error included. */
  record Result(int code, String out) {}

  /** Runs a command in the repo root. */
  static Result exec(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reads all output before waitFor, so a command that fills the pipe buffer cannot block while
    // the test waits.
    String out = new String(p.getInputStream().readAllBytes());
    return new Result(p.waitFor(), out);
  }

  @Test
  public void helpPrintsUsage() throws Exception {
    Result r = exec("./run", "-help");
    assertEquals(0, r.code());
    assertTrue(r.out(), r.out().startsWith("Usage:"));
  }

  @Test
  public void missingOptionsExitWithUsage() throws Exception {
    Result r = exec("./run", "-p", "1", "-db", "d", "-u", "u", "-pwd", "p");
    assertEquals(1, r.code());
    assertTrue(r.out(), r.out().startsWith("DB host not specified!!") && r.out().contains("Usage:"));
    // With -h last there is no value after it, which gives a different message from leaving -h out
    // entirely.
    r = exec("./run", "-p", "1", "-h");
    assertEquals(1, r.code());
    assertTrue(r.out(), r.out().startsWith("Invalid arguments, no DB host"));
    // Every other option is given, so only the missing -ca can cause this error.
    r = exec("./run", "-h", "x", "-p", "1", "-db", "d", "-u", "u", "-pwd", "p", "-ssl");
    assertEquals(1, r.code());
    assertTrue(r.out(), r.out().startsWith("DB sslConnection is true, so server ca file is must!!"));
  }
}
