/*
 * The start: opens the real MainActivity under Robolectric and makes the calls given in the
 * system property "calls", separated by ';', printing after each what the phone sent to the page,
 * the toasts, the links it opened and the live notification. A call is a bridge method with its
 * arguments (gotoPage live, move 0 1, startLive rtmp://127.0.0.1:1935/live/key 2500 0), or:
 *   pick FILE / song FILE   the user picks FILE in the library / music picker (behind the gate)
 *   live URL KBPS ROTATION  StreamService is started as startLive starts it (behind the gate)
 *   open                    the user opens the last link the app opened
 *   back, restart, crash    Back; the app is closed and started again; an uncaught error
 *   wait SECONDS            time passes
 * It is not part of the test run: see README.md.
 */
package my.garmerel.studio;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class Start extends Phone {

    private int printed;

    @Test public void run() throws Exception {
        open();
        print("start");
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) call(call.trim().split("\\s+"));
            idle(500);
            print(call.trim());
        }
    }

    private void call(String[] a) throws Exception {
        switch (a[0]) {
            case "pick": pick(20, new File(a[1])); return;
            case "song": pick(22, new File(a[1])); return;
            case "live": startLive(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3])); return;
            case "open": new URL(opened).openStream().close(); return;
            case "back": activity().onBackPressed(); return;
            case "restart": open(); return;
            case "wait": idle(Long.parseLong(a[1]) * 1000); return;
            case "crash":
                Thread t = new Thread(() -> { throw new IllegalStateException("crash from the start"); });
                t.start();
                t.join();
                log.add("crash.txt " + Files.readString(new File(activity().getFilesDir(), MainActivity.CRASH_FILE).toPath()));
                return;
            default:
                for (Method m : MainActivity.Bridge.class.getMethods()) {
                    if (!m.getName().equals(a[0]) || m.getParameterCount() != a.length - 1) continue;
                    Object[] args = new Object[a.length - 1];
                    for (int i = 0; i < args.length; i++)
                        args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(a[i + 1]) : a[i + 1];
                    m.invoke(bridge(), args);
                    return;
                }
                throw new IllegalArgumentException("No such call: " + String.join(" ", a));
        }
    }

    private void print(String call) {
        System.out.println("> " + call);
        while (printed < log.size()) System.out.println("  " + log.get(printed++));
    }
}
