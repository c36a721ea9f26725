// Stand-in for the app's server side: starts the stand-in message server and web server together.
package stubserver;

public class Servers {

	public static synchronized void start() throws Exception {
		MessageServer.start();
		WebServer.start();
	}

	public static synchronized void stop() {
		WebServer.stop();
		MessageServer.stop();
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}
}
