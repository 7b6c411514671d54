/*
 * String helpers: unpack Base64-encoded GZIP text, and turn null into an empty string.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * 字符串工具
 */
public class StrUtil {

	/**
	 * 解压缩：Base64 编码的 GZIP 文本
	 */
	public static String uncompress(String compressed) throws IOException {
		// Base64 is decoded first, then the bytes are gunzipped and read as UTF-8. Bad Base64
		// throws IllegalArgumentException, and a bad GZIP header throws an IOException.
		byte[] bytes = Base64.getDecoder().decode(compressed);
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Lets nullable values be written as empty strings.
	 */
	public static String nullAbleStr(String str) {
		return str == null ? "" : str;
	}
}
