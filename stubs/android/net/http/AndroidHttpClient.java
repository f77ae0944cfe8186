// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has. ImageLoader only
// names it and closes it; nothing here opens a connection.
package android.net.http;

public final class AndroidHttpClient {
	public void close() {
	}
}
