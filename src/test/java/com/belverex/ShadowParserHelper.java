package com.belverex;

import com.larvalabs.svgandroid.ParserHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * svg-android reads a string's characters from String's private char[] value, which Android's
 * String has and the host JVM's has not (it holds bytes there). This shadow gives the parser the
 * same characters through toCharArray, so the real parser runs on the host.
 */
@Implements(value = ParserHelper.class, isInAndroidSdk = false)
public class ShadowParserHelper {
	@RealObject
	private ParserHelper realHelper;

	@Implementation
	protected static void __staticInitializer__() {
		double[] pow10 = new double[128];
		for (int i = 0; i < pow10.length; i++) {
			pow10[i] = Math.pow(10, i);
		}
		ReflectionHelpers.setStaticField(ParserHelper.class, "pow10", pow10);
	}

	@Implementation
	protected void __constructor__(String s, int pos) {
		char[] chars = s.toCharArray();
		ReflectionHelpers.setField(realHelper, "s", chars);
		ReflectionHelpers.setField(realHelper, "pos", pos);
		ReflectionHelpers.setField(realHelper, "n", chars.length);
		ReflectionHelpers.setField(realHelper, "current", chars[pos]);
	}
}
