// Stand-in: starts the stand-in server (StandInServer) once per JVM for the tests; main runs it alone.
package stubs.server;

import java.net.BindException;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * JUnit listener that brings the stand-in server up before the first test.
 */
public class ServerListener extends RunListener {

    private static boolean started;

    /** Starts the server unless this JVM did already; ports bound already count as started. */
    public static synchronized void start() throws Exception {
        if (!started) {
            try {
                StandInServer.start();
            } catch (BindException e) {
                System.err.println("stand-in server: ports 80/443 already bound, using the server there");
            }
            started = true;
        }
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }
}
