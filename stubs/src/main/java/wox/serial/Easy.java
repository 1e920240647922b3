// Stand-in for the WOX XML serializer's Easy class: writes and reads objects as XML files, handing
// the work to XStream.
package wox.serial;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public class Easy {
    private static final XStream XSTREAM = new XStream();

    static {
        // like WOX, it reads back whatever object graph the file holds
        XSTREAM.addPermission(AnyTypePermission.ANY);
    }

    public static void save(Object object, String filename) {
        try (Writer writer = Files.newBufferedWriter(Path.of(filename))) {
            XSTREAM.toXML(object, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object load(String filename) {
        try (Reader reader = Files.newBufferedReader(Path.of(filename))) {
            return XSTREAM.fromXML(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
