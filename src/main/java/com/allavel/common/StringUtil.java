/*
 * Shared helpers for HTTP requests, hashing, encoding, byte-length truncation, device-code
 * conversion, running commands and showing a notice dialog. Every response or command output goes
 * through read, which buffers the whole stream and decodes it as UTF-8. The two HttpURLConnection
 * helpers use 15 s connect and 30 s read timeouts and throw on failure. The form POST uses commons
 * HttpClient and returns null instead of throwing.
 */
package com.allavel.common;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class StringUtil {

	private static final String TAG = "StringUtil";

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The stream is read to its end and closed even when reading fails. Decoding happens
			// once at the end, so a multi-byte character split across two 4096-byte reads still
			// decodes correctly.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * GET, 以UTF-8读取返回的文本
	 */
	public static String getStringFromURL(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			// getInputStream throws an IOException for HTTP error statuses, and that exception
			// reaches the caller; disconnect runs either way.
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 以表单POST参数, 返回应答的文本; 出错时返回null
	 */
	public static String getStringURLtoPost(String url, Map<String, Object> params) {
		PostMethod post = new PostMethod(url);
		try {
			post.getParams().setContentCharset("UTF-8");
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// String.valueOf is applied to each value, so a null value is sent as the text
				// null.
				post.addParameter(new NameValuePair(param.getKey(), String.valueOf(param.getValue())));
			}
			new HttpClient().executeMethod(post);
			return read(post.getResponseBodyAsStream());
		} catch (Exception e) {
			Log.v(TAG, "post " + url + " failed: " + e);
			// Any failure, including a null params map, ends here with null.
			return null;
		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * POST 请求体原样发送, 返回应答的文本
	 */
	public static String requestInvoker(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		try {
			OutputStream out = conn.getOutputStream();
			// The body is written as UTF-8 bytes, and no Content-Type is set here. A null body
			// throws NullPointerException rather than IOException.
			out.write(body.getBytes("UTF-8"));
			out.close();
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, so each byte prints as exactly two lowercase hex digits,
				// e.g. -1 becomes ff, making a 32-character result.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 替换所有出现的 token
	 */
	public static String replace(String source, String token, String replacement) {
		if (source == null) {
			return null;
		}
		// A null replacement removes every token, but token itself must not be null.
		return source.replace(token, replacement == null ? "" : replacement);
	}

	public static String urlEncode(String text) throws UnsupportedEncodingException {
		return urlEncode(text, "UTF-8");
	}

	public static String urlEncode(String text, String charset) throws UnsupportedEncodingException {
		// null becomes an empty string, and URLEncoder turns a space into +.
		return text == null ? "" : URLEncoder.encode(text, charset);
	}

	/**
	 * 按字节长度截取, 不截断多字节字符
	 */
	public static String bSubstring(String text, int length) {
		int bytes = 0;
		for (int i = 0; i < text.length(); i++) {
			// Bytes are counted per char in the platform default charset (UTF-8 on Android). With
			// length 4, "ab中d" reaches 5 at 中, so "ab" is returned.
			bytes += String.valueOf(text.charAt(i)).getBytes().length;
			if (bytes > length) {
				return text.substring(0, i);
			}
		}
		return text;
	}

	/**
	 * 设备令牌转成显示的设备码: 前四位数字转为三位32进制, 其余不变
	 */
	public static String genMachineCode(String token) {
		String result = "";
		try {
			// The first four characters must parse as a number. Base 32 fits 0 to 9999 in three
			// digits (32^3 is 32768), and shorter results are zero-padded: token 1234567 gives
			// 1234 as "16i", so the code is "16i567", while 12 becomes "00c".
			String p = Long.toString(Long.valueOf(token.substring(0, 4)), 32);
			while (p.length() < 3) {
				p = "0" + p;
			}
			result = p + token.substring(4);
		} catch (Exception e) {
		}
		// A null token, one shorter than four characters, or a prefix that is not a number returns
		// an empty string.
		return result;
	}

	/**
	 * 设备码转回设备令牌, 无法转换时为0
	 */
	public static long genToken(String machineCode) {
		long result = 0;
		try {
			String s = machineCode.toLowerCase();
			// This reverses genMachineCode: "16I567" is lowered, 16i in base 32 is 1024 + 192 + 18
			// = 1234, giving 1234567.
			String p = String.valueOf(Long.parseLong(s.substring(0, 3), 32));
			result = Long.valueOf(p + s.substring(3));
		} catch (Exception e) {
		}
		// Any parse failure, such as a null or too short code, leaves 0.
		return result;
	}

	/**
	 * 在工作目录中执行命令, 返回其输出
	 */
	public static String getCMDExecuteResult(String[] cmd, String workdir) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		builder.directory(new File(workdir));
		// stderr is merged into stdout so one read collects all output. The result comes when that
		// stream ends, and the exit status is never checked.
		builder.redirectErrorStream(true);
		return read(builder.start().getInputStream());
	}

	/**
	 * 公告对话框
	 */
	public static void showPubPromoteDialog(Activity activity, String title, String content, int type, boolean cancelable) {
		// Important notices get the alert icon and all others the info icon. OK has no listener,
		// so it only closes the dialog.
		new AlertDialog.Builder(activity)
			.setIcon(type == Constants.PUB_PROMOTE_TYPE_IMPORTANT ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setMessage(content)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
