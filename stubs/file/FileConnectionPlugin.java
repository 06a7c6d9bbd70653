/*
 * Stand-in for a piece of the host phone: MicroEmulator 2.0.4 leaves
 * FileConnection.setFileConnection empty, so a file browser can never leave
 * a memory-card root. This implementation plug-in (loaded with --impl after
 * org.microemu.cldc.file.FileSystem) takes over the "file" scheme: its
 * connections re-point themselves at a child or at the parent ("..") and
 * hand every other call on to MicroEmulator's own file connection.
 * Built for the start command and the tests only, never into the MIDlet jar.
 */
package stubs.file;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class FileConnectionPlugin implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        final ConnectorDelegate host = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                Connection first = host.open(name, mode, timeouts);
                if (!(first instanceof FileConnection)) {
                    return first;
                }
                return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] { FileConnection.class }, new Repointing(host, (FileConnection) first, mode, timeouts));
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Holds MicroEmulator's current connection and swaps it on setFileConnection. */
    static final class Repointing implements InvocationHandler {
        private final ConnectorDelegate host;
        private final int mode;
        private final boolean timeouts;
        private FileConnection current;

        Repointing(ConnectorDelegate host, FileConnection current, int mode, boolean timeouts) {
            this.host = host;
            this.current = current;
            this.mode = mode;
            this.timeouts = timeouts;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("setFileConnection")) {
                String url = current.getURL();
                String name = (String) args[0];
                if (name.equals("..")) {
                    String trimmed = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                    url = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
                } else {
                    url = url + name;
                }
                FileConnection next = (FileConnection) host.open(url, mode, timeouts);
                current.close();
                current = next;
                return null;
            }
            try {
                return method.invoke(current, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
