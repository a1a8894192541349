// Stand-in for the JADAPTIVE server's utilities.
package com.jadaptive.utils;

import java.net.URI;

import org.apache.commons.lang3.RandomStringUtils;

public class Utils {

	public static String getBaseURL(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	public static String generateRandomAlphaNumericString(int length) {
		return RandomStringUtils.secure().nextAlphanumeric(length);
	}
}
