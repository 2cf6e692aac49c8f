/*
 * Stand-in for the Flex SDK compiler (flex2.tools.oem.Application), which can't be had. build checks
 * that the source is well-formed XML (returning 0, as the compiler does on errors, when it is not)
 * and writes a placeholder .swf at the output: an SWF header and the source's name, no compiled code.
 * load and save keep the source's date of the last build, so that an unchanged source is not built again.
 */
package flex2.tools.oem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public class Application {

	private File source;
	private File output;
	private Configuration configuration;
	private LibraryCache swcCache;
	private long builtModified = -1;

	public Application(File source) {
		this.source = source;
	}

	public void load(InputStream in) throws IOException {
		try {
			Properties props = new Properties();
			props.load(in);
			builtModified = Long.parseLong(props.getProperty("source.modified", "-1"));
		} finally {
			in.close();
		}
	}

	public void save(OutputStream out) throws IOException {
		try {
			Properties props = new Properties();
			props.setProperty("source.modified", String.valueOf(builtModified));
			props.store(out, source.getName());
		} finally {
			out.close();
		}
	}

	public void setSwcCache(LibraryCache swcCache) {
		this.swcCache = swcCache;
	}

	public LibraryCache getSwcCache() {
		if (swcCache == null) {
			swcCache = new LibraryCache();
		}
		return swcCache;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Configuration getDefaultConfiguration() {
		return new Configuration();
	}

	public void setOutput(File output) {
		this.output = output;
	}

	public long build(boolean incremental) throws IOException {
		if (incremental && output.isFile() && builtModified == source.lastModified()) {
			return output.length();
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (Exception e) {
			System.out.println(source.getPath() + ": " + e.getMessage());
			return 0;
		}
		byte[] name = source.getName().getBytes(StandardCharsets.UTF_8);
		int length = 8 + name.length;
		OutputStream out = new FileOutputStream(output);
		try {
			out.write(new byte[] { 'F', 'W', 'S', 10, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
			out.write(name);
		} finally {
			out.close();
		}
		builtModified = source.lastModified();
		return length;
	}
}
