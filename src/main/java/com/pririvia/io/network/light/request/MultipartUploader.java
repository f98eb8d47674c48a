/*
 * Builds a multipart/form-data POST body directly on an open HttpURLConnection, one part at a
 * time. The constructor sets the headers and opens the output stream, so each add method streams
 * its part immediately. finish must come last: it writes the closing boundary and returns the
 * connection for reading the response. Header text goes through a PrintWriter and raw bytes go
 * straight to the underlying OutputStream, so the writer is flushed before every binary write to
 * keep them in order. For "ping" files in SDK mode, addFile repacks the first archive entry into a
 * new single-entry zip and saves JSON metadata with its CRC before sending it.
 */
package com.pririvia.io.network.light.request;

import android.os.Build;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import com.pririvia.app.AppManager;
import com.pririvia.app.DeviceInfo;
import com.pririvia.sdk.SdkConfig;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 * 
 */
public class MultipartUploader {

	/**
	 * Written before every part and, followed by "--", once more by finish; it must not occur
	 * inside any part's content.
	 */
	private final String boundary;
	private HttpURLConnection connection;
	
	/**
	 * The raw stream underneath writer; binary part content is written here directly.
	 */
	private OutputStream outputStream;
	private PrintWriter writer;
	private String charset;
	
	public static final String TAG = MultipartUploader.class.getCanonicalName();
	
	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * 
	 * @throws IOException
	 */
	public MultipartUploader(String requestURL, String charset, String boundary, String contentRange, int connectTimeout, int readTimeout) throws IOException {
		this.charset = charset;
		this.boundary = boundary;

		URL url = new URL(requestURL);
		
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("apptype", String.valueOf(AppManager.getInstance().getState().getSession().getPriority()));
		connection.setRequestProperty("conn", HttpUtils.getConnectionType());
		
		// Setting doOutput to true makes HttpURLConnection send a POST when no method is set.
		connection.setDoOutput(true); // indicates POST method
		connection.setDoInput(true);
		
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		
		if (contentRange != null) {
			connection.setRequestProperty("Content-Range", contentRange);
		}
		
		// Every header must be set before getOutputStream below connects; setting a request
		// property after that throws IllegalStateException.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		outputStream = connection.getOutputStream();
		// Auto-flush applies only to println, printf and format, so the append-based methods below
		// flush by hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}
	
	public MultipartUploader(String requestURL, String charset, String boundary, int connectTimeout, int readTimeout) throws IOException {
		this(requestURL, charset, boundary, null, connectTimeout, readTimeout);
	}
	
	/**
	 * Adds a form field to the request
	 * 
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		// Each text part is the boundary line, the headers, a blank line, then the value and CRLF;
		// for example, name "a" with value "1" ends in a blank line followed by "1".
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
				.append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + charset).append(
				"\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
	}

	/**
	 * Wraps data as the only entry of an in-memory zip. The ZipOutputStream must be closed before
	 * toByteArray, because close writes the central directory that makes the archive readable.
	 */
	public static byte[] zipSingleEntry(String entryName, byte[] data) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

		ZipEntry entry = new ZipEntry(entryName);
		entry.setSize(data.length);

		zipOutputStream.putNextEntry(entry);
		zipOutputStream.write(data);
		zipOutputStream.closeEntry();
		zipOutputStream.close();

		return outputStream.toByteArray();
	}

	/**
	 * Adds a upload file section to the request
	 * 
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFile(String fieldName, File uploadFile)
			throws IOException {
		
		String fileName = uploadFile.getName();

		// The two conditions are complementary, so exactly one branch runs for any call. The
		// FileInputStream opened here is closed by addStreamPart after copying.
		if (!fieldName.contains("ping") || !SdkConfig.getInstance().isSdkMode()) {
			addStreamPart(fieldName, new FileInputStream(uploadFile), fileName);
		}

		if (fieldName.contains("ping") && SdkConfig.getInstance().isSdkMode()) {
			String content = readFileContent(uploadFile);
			// An empty or unreadable archive is sent as an empty ping.
			byte[] zipped = zipSingleEntry(fileName.substring(0, fileName.length() - 4) + ".txt", content == null ? new byte[0] : content.getBytes());
			InputStream is = new ByteArrayInputStream(zipped);
			int duration = AppManager.getInstance().getState().getSettings().getPingFrequency();
			// The metadata is stored before the part is sent, so it exists even if the upload
			// later fails.
			saveMetadata(fileName, duration, zipped);
			addStreamPart(fieldName, is, fileName);
		}

	}

	/**
	 * Collects device, user, app and OS details, the ping duration and the hex CRC32 of the bytes
	 * actually uploaded into a map. It serializes the map with Gson and stores it in the store
	 * under the file's base name.
	 */
	private void saveMetadata(String fileName, int duration, byte[] data) {
		HashMap<String, String> metadata = new HashMap<String, String>();

		String deviceId = DeviceInfo.getOrCreateDeviceId();
		int userId = AppManager.getInstance().getState().getStore().getUserId();
		int applicationType = AppManager.getInstance().getState().getSession().getPriority();
		String os = Build.VERSION.RELEASE;
		String appVersion = DeviceInfo.getAppVersion();
		int appBuild = DeviceInfo.getAppBuild();

		long crc32 = 0;
		try {
			CRC32 crc = new CRC32();
			// Updating byte by byte gives the same value as a single update(data); if this throws,
			// crc_code is stored as "0".
			for (int i = 0; i < data.length; i++) {
				crc.update(data[i]);
			}
			crc32 = crc.getValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		metadata.put("crc_code", Long.toHexString(crc32));
		metadata.put("id", String.valueOf(userId));
		metadata.put("application_type", String.valueOf(applicationType));
		metadata.put("OS", "Android");
		metadata.put("OSVersion", os);
		metadata.put("appVer", appVersion);
		metadata.put("appBuild", String.valueOf(appBuild));
		metadata.put("duration", String.valueOf(duration));
		metadata.put("IMEI", deviceId);

		Gson gson = new Gson();
		String metaJson = gson.toJson(metadata);

		// lastIndexOf returns -1 when there is no "/", so the whole name is kept; "a/b/p1.zip"
		// gives "p1.zip".
		String fileId = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
		AppManager.getInstance().getState().getStore().saveFileMetadata(fileId, metaJson);
	}

	/**
	 * Opens the archive with zip4j, setting a fixed password when it is encrypted, and returns the
	 * first entry decoded as UTF-8. Returns null when the archive has no entries or any exception
	 * occurs.
	 */
	private String readFileContent(File file) {

		String pathToZip = file.getAbsolutePath();

		ZipInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(pathToZip);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("p_v_kp_dfk");
			}


			List fileHeaderList = zipFile.getFileHeaders();
			if (fileHeaderList.size() > 0) {
				// Only the first entry of the archive is read
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(0);

				inputStream = zipFile.getInputStream(fileHeader);
				outputStream = new ByteArrayOutputStream();
				int readLen = -1;
				byte[] buff = new byte[1024];


				// Read the contents of the entry until the end of the stream
				while ((readLen = inputStream.read(buff)) != -1) {
					outputStream.write(buff, 0, readLen);
				}

				return outputStream.toString("UTF-8");

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Adds a binary section to the request; the part is named after the file name
	 * 
	 * @param fieldName not used
	 * @param inputStream the data to be uploaded, closed afterwards
	 * @param fileName name and filename of the part
	 * @throws IOException
	 */
	public void addStreamPart(String fieldName, InputStream inputStream, String fileName)
			throws IOException {
		// Both the part name and the filename are fileName. guessContentTypeFromName returns null
		// for an extension it does not know.
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fileName
						+ "\"; filename=\"" + fileName + "\"")
				.append("\r\n");
		writer.append(
				"Content-Type: "
						+ URLConnection.guessContentTypeFromName(fileName))
				.append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// Flushing the writer first puts the header text on the stream ahead of the raw bytes
		// written to outputStream below.
		writer.flush();

		final byte[] buffer = new byte[4096];
		for (int read = -1; (read = inputStream.read(buffer)) != -1;) {
			outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
		inputStream.close();

		writer.append("\r\n");
		writer.flush();
	}
	
	/**
	 * Writes strContent as a binary part named "stub" with Content-Type "multipart". The string is
	 * always encoded as UTF-8, whatever charset was passed to the constructor.
	 */
	public void addStubPart(String strContent)
			throws IOException {
		String fileName = "stub";
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fileName
						+ "\"; filename=\"" + fileName + "\"")
				.append("\r\n");
		writer.append(
				"Content-Type: "
						+ "multipart")
				.append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		writer.flush();

		final byte[] buffer = new byte[4096];
		InputStream inputStream = new ByteArrayInputStream(strContent.getBytes("UTF-8"));
		for (int read = -1; (read = inputStream.read(buffer)) != -1;) {
			outputStream.write(buffer, 0, read);
		}
		outputStream.flush();
		inputStream.close();

		writer.append("\r\n");
		writer.flush();
	}

	/**
	 * Writes the closing boundary and closes the request body.
	 * 
	 * @return the connection, ready to read the response from
	 */
	public HttpURLConnection finish() {
		// Closing the writer also closes outputStream, which ends the request body; no parts can
		// be added afterwards.
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		return connection;
	}
	
}
