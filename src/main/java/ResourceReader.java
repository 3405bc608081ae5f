/*
 * Reads one jar resource at a time through a shared static stream, in the order open, readBytes,
 * close; readBytes copies 1 KB chunks until read returns -1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole resource from the jar.
 */
public class ResourceReader {

	private static InputStream input;

	public static void open(String path) throws IOException {
		input = ResourceReader.class.getResourceAsStream(path);
		// A missing resource fails at open, naming its path.
		if (input == null) {
			throw new IOException(path);
		}
	}

	public static byte[] readBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int count;
		while ((count = input.read(chunk)) != -1) {
			bytes.write(chunk, 0, count);
		}
		return bytes.toByteArray();
	}

	public static void close() throws IOException {
		input.close();
		input = null;
	}
}
