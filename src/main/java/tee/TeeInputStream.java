/*
 * Input stream that copies every byte it reads to an output stream, so the output receives exactly
 * what callers consumed.
 */
package tee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream {
	private final InputStream input;
	private final OutputStream output;

	@Override
	public int read() throws IOException {
		int res= input.read();
		// -1 marks the end of the stream and is not written.
		if(res >= 0) {
			output.write(res);
		}
		return res;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int res=input.read(b,off,len);
		// Only the number of bytes actually read is copied, so 0 or -1 writes nothing.
		if(res > 0) {
			output.write(b, off, res);
		}
		return res;
	}

	public TeeInputStream(InputStream input, OutputStream output) {
		super();
		this.input = input;
		this.output = output;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {

		return input.available();
	}
	
	@Override
	public void close() throws IOException {
		// Closing closes both streams, the input first.
		input.close();
		output.close();
	}
}
