/*
 * Stand-in for android.net.http.AndroidHttpClient.
 *
 * The real class belongs to the platform's legacy Apache HTTP library, which android-all does
 * not carry. This replacement holds only the members NetworkUtil uses and hands the work to
 * Apache httpclient 4.5's legacy DefaultHttpClient (the API that also runs inside the
 * Robolectric sandbox).
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

    private final DefaultHttpClient client;

    private AndroidHttpClient(DefaultHttpClient client) {
        this.client = client;
    }

    /**
     * Creates a client that sends the given User-Agent. The context is not used and may be null.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(new DefaultHttpClient(params));
    }

    /** The live parameters of the client; changes apply to later requests. */
    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    /** Releases the client's connections. */
    public void close() {
        client.getConnectionManager().shutdown();
    }

    /**
     * Returns the content of the entity, unpacked when the server sent it gzip-encoded, or null
     * when there is no entity.
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        if (entity == null) return null;
        InputStream content = entity.getContent();
        if (content == null) return null;
        Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue() != null
                && encoding.getValue().trim().equalsIgnoreCase("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }

    /** Tells the server that a gzip-encoded reply is welcome. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }
}
