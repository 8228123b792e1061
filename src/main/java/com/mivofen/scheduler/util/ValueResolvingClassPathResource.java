package com.mivofen.scheduler.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringValueResolver;

/**
 * A class path resource whose content is read with its ${...} placeholders resolved by the given
 * resolver, and unchanged when none is set.
 */
public class ValueResolvingClassPathResource extends ClassPathResource {
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private StringValueResolver resolver;

	public ValueResolvingClassPathResource(String path) {
		super(path);
	}

	public void setEmbeddedValueResolver(StringValueResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream in = super.getInputStream();
		// Without a resolver the stream is passed on unread.
		if (resolver == null) {
			return in;
		}

		String content;
		try {
			// Read and re-encoded as UTF-8, whatever the file's actual encoding.
			content = StreamUtils.copyToString(in, UTF_8);
		} finally {
			// The source stream is closed here; the returned copy holds everything in memory.
			in.close();
		}
		return new ByteArrayInputStream(resolver.resolveStringValue(content).getBytes(UTF_8));
	}
}
