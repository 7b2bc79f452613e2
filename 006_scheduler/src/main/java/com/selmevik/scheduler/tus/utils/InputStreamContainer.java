/*
 * Exposes request content as a stream, with the number of bytes read.
 */
package com.selmevik.scheduler.tus.utils;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamContainer {

	long getBytesRead();

	InputStream getContentInputStream() throws IOException;

}
