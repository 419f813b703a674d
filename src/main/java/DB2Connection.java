/*
 * Reads command-line options into Db2 connection settings, checks that the required ones are
 * present, then opens a JDBC connection and reports the round-trip time of a validity check. Every
 * failed check goes through printUsage, which prints a message and the usage text and then exits
 * the JVM, so a call to it ends the run. Connection attempts loop over TLS versions, building a
 * fresh URL each time from the SSL and db2rds flags. The process exits with status 1 when no
 * attempt connects.
 */
import com.ibm.db2.jcc.DB2BaseDataSource;
import java.sql.Connection;
import java.sql.DriverManager;

public class DB2Connection {

  private static final String USAGE = 
        "Usage:\n" +
        "run [options] \n" +
        " -h <DB host>\n" +
        " -p <DB port>\n" +
        " -db <DB database>\n" +
        " -u <DB user>\n" +
        " -pwd <DB password>\n" +
        " -ssl <DB sslConnection>,sslConnection is \"true\" when get this setting else is \"false\" \n" +
        " -ca <sslTrustStoreLocation or sslCertLocation>, must have when ssl is \"true\" \n" +
        " -capassword <ssl trust store password>, must have when the ca file is \"truststore\" \n" +
        " -db2rds, set when database_type=db2rds";

  /**
   * Never returns, because System.exit ends the JVM, so callers can rely on it to stop before any
   * code that follows.
   */
  private static void printUsage(String msg, int code) {
    if (msg != null) {
      System.out.println(msg);
    }
    System.out.print(USAGE);
    System.exit(code);
  }

  /**
   * Main method.
   *
   * @param args
   *            the command-line arguments
   */
  public static void main(String[] args) {
    // Initialize connection variables.
   
    String host = "";
    String port = "";
    String database = "";
    String user = "";
    String password = "";
    String sslEnabled = "false";
    String caFile = "";
    String sslstorepassword = "";
    String db2rds = "false";

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if ("-help".equals(arg)) {
        printUsage(null, 0);
      } else if (arg.equals("-h")) {
        // The pre-increment moves i onto the option's value; for args {"-h"}, i becomes 1, which
        // is not below 1, so usage exits before args[1] could throw.
        if (++i >= args.length) {
          printUsage("Invalid arguments, no DB host", 1);
        }
        host = args[i];
      } else if (arg.equals("-p")) {
        if (++i >= args.length) {
           printUsage("Invalid arguments, no DB port", 1);
        }
        port = args[i];
      } else if (arg.equals("-db")) {
        if (++i >= args.length) {
           printUsage("Invalid arguments, no DB database", 1);
        }
        database = args[i];
      }
      else if (arg.equals("-u")) {
        if (++i >= args.length) {
           printUsage("Invalid arguments, no DB user", 1);
        }
        user = args[i];
      } else if (arg.equals("-pwd")) {
        if (++i >= args.length) {
           printUsage("Invalid arguments, no DB password", 1);
        }
        password = args[i];
      } else if (arg.equals("-ssl")) {
        // Both -ssl and -db2rds are bare switches and take no value.
        sslEnabled = "true";
      } else if (arg.equals("-ca")) {
        if (++i >= args.length) {
           printUsage("Invalid arguments, no server ca file", 1);
        }
        caFile = args[i];
     } 
     else if (arg.equals("-capassword")) {
       if (++i >= args.length) {
          printUsage("Invalid arguments, no clientcert file", 1);
       }
       sslstorepassword = args[i];      
      } else if (arg.equals("-db2rds")) {
        db2rds = "true";
      }
    }

    // The checks run in order, so only the first missing option is reported before exit.
    if (host.isEmpty()) {
       printUsage("DB host not specified!! ", 1);
    }
   
    if (port.isEmpty()) {
       printUsage("DB port not specified!! ", 1);
    }
   
    if (database.isEmpty()) {
       printUsage("DB database not specified!! ", 1);
    }

    if (user.isEmpty()) {
       printUsage("DB user not specified!! ", 1);
    }

    if (password.isEmpty()) {
       printUsage("DB password not specified!! ", 1);
    }
    
    // A CA file is required only when SSL is on.
    if (sslEnabled.equals("true") && caFile.isEmpty()) {
       printUsage("DB sslConnection is true, so server ca file is must!! ", 1);
    } 

    Connection conn = null;
    String baseUrl = "jdbc:db2://" + host + ":" + port + "/" + database;
    // The versions are tried in this order, and a failure falls back to the next.
    String[] sslversions = {"TLSv1.3", "TLSv1.2"} ;
    boolean success = false;
    for(String sslversion : sslversions){    
      try {
           // Each attempt starts from the plain URL
           String url = baseUrl;
           if (sslEnabled.equals("true")) {
            
             url += ":sslConnection=true;sslVersion=" + sslversion;
             // An empty store password treats caFile as a certificate location; otherwise caFile
             // is a truststore opened with that password.
             if (sslstorepassword.isEmpty()) {
               url += ";sslCertLocation=" + caFile + ";";
             } else {
               url += ";sslTrustStoreLocation=" + caFile + ";sslTrustStorePassword=" + sslstorepassword + ";";
             }
             if (db2rds.equals("true")) {
               url += ";encryptionAlgorithm=" + DB2BaseDataSource.AES
                 + ";securityMechanism=" + DB2BaseDataSource.ENCRYPTED_USER_AND_PASSWORD_SECURITY + ";";
             } 
           } else if ( db2rds.equals("true")){
             // Without SSL, the RDS properties begin the property list, hence the leading ":".
             url += ":encryptionAlgorithm=" + DB2BaseDataSource.AES
               + ";securityMechanism=" + DB2BaseDataSource.ENCRYPTED_USER_AND_PASSWORD_SECURITY + ";";
           }
           // Load the IBM Data Server Driver for JDBC and SQLJ
           Class.forName("com.ibm.db2.jcc.DB2Driver");
           // Get a connection
           conn = DriverManager.getConnection(url, user, password);
           if (conn != null) {
             System.out.println("Connected to the database Success!");
             // success is set before the timing, so the exit status stays 0 even if isValid throws
             // afterwards.
             success = true;
           } else {
             continue;
           }
            
           // nanoTime divided by 1E06 gives milliseconds as a double, keeping fractions.
           double startRoundTimeMillis = System.nanoTime() / 1E06;
            
           // Waits up to 5 seconds; the boolean result is ignored and only the elapsed time is
           // printed.
           conn.isValid(5);
            
           double endRoundTimeMillis = System.nanoTime() / 1E06;
            
           System.out.println("Round Trip time: " + (endRoundTimeMillis - startRoundTimeMillis) +" ms");
           // Stops after the first working TLS version, skipping the rest.
           break;
        } catch (Exception e) {
            // Any exception, including a failure to load the driver class, is logged and the next
            // version is tried.
            System.out.println("Connection failure with : " + sslversion + " : " + e);
            continue;
        } finally {
            // Close connection
            if (conn != null) {
               // The finally block runs on break and continue too, so each opened connection is
               // closed.
               try {
                 conn.close();
               } catch (Exception ex) {
                 ex.printStackTrace();
                 // A failure to close ends the process with status 1.
                 System.exit(1);
               }
            }
        }
     }
    
     // With no successful attempt the exit status is 1; otherwise main returns normally.
     if (!success) {
       System.exit(1);
     }
    
  }
}
