package com.privavik.pulse2.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamServices {

	/**
	 * Copies the input to its end into the output; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
