/*
 * Builds a multipart/form-data request body for Volley and hands the raw network response to the
 * caller's listener. A subclass supplies text fields through Volley's getParams and files through
 * getFileParams. getBody writes the text parts first, then the file parts, then the closing
 * delimiter, all separated by the boundary that getBodyContentType announces. Parsing keeps the
 * response bytes unchanged and only derives cache headers from them.
 */
package app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.ui.FilePart;

/**
 * A multipart/form-data POST: every getParams() entry as a text part, every getFileParams()
 * entry as a file part named by its key. The listener gets the whole NetworkResponse.
 */
public class BaseRequest extends Request<NetworkResponse> {
    /**
     * Built once per request object from the clock. Because the field is final, getBodyContentType
     * and getBody always use the same value.
     */
    private final String boundary = "----CardsBoundary" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public BaseRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected Map<String, FilePart> getFileParams() {
        // Null means no file parts; subclasses that upload files override this.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a boundary line, a Content-Disposition header with the key
                    // as name, a blank line, the value and CRLF. Keys and values are written as
                    // given, encoded as UTF-8.
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
                }
            }
            Map<String, FilePart> files = getFileParams();
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    // The file bytes are written exactly as they are, with no text conversion.
                    body.write(entry.getValue().getContent());
                    write(body, "\r\n");
                }
            }
            // The closing delimiter is the boundary followed by two dashes.
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // A write failure yields a null body rather than a partial one.
            return null;
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through unparsed; the cache entry follows the server's headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Volley calls this on the main thread with the successful response.
        listener.onResponse(response);
    }
}
