/*
 * Stand-in for cloudinary-android's upload adapter (cloudinary-android is served by no registry;
 * cloudinary-core needs a platform adapter): signs the request and posts it as multipart form
 * data with HttpURLConnection to the upload URL (the configuration's upload_prefix).
 */
package com.cloudinary.android;

import com.cloudinary.ProgressCallback;
import com.cloudinary.strategies.AbstractUploaderStrategy;
import com.cloudinary.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class UploaderStrategy extends AbstractUploaderStrategy {

    @Override
    public Map callApi(String action, Map<String, Object> params, Map options, Object file, ProgressCallback progressCallback) throws IOException {
        if (options == null) {
            options = ObjectUtils.emptyMap();
        }
        if (requiresSigning(action, options)) {
            uploader.cloudinary().signRequest(params, options);
        }
        String boundary = "----cloudinary" + UUID.randomUUID();
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUploadUrl(action, options)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() instanceof Collection) {
                    for (Object value : (Collection<?>) param.getValue()) {
                        writeField(out, boundary, param.getKey() + "[]", ObjectUtils.asString(value));
                    }
                } else if (param.getValue() != null) {
                    writeField(out, boundary, param.getKey(), ObjectUtils.asString(param.getValue()));
                }
            }
            if (file instanceof String && !((String) file).matches("(?s)^(https?:|data:).*")) {
                file = new File((String) file);
            }
            if (file instanceof File) {
                try (InputStream in = new FileInputStream((File) file)) {
                    writeFile(out, boundary, ((File) file).getName(), readAll(in));
                }
            } else if (file instanceof byte[]) {
                writeFile(out, boundary, "file", (byte[]) file);
            } else if (file != null) {
                writeField(out, boundary, "file", file.toString());
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String response = body == null ? "" : new String(readAll(body), StandardCharsets.UTF_8);
        return processResponse(false, code, response);
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFile(OutputStream out, String boundary, String fileName, byte[] data) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
