/*
 * A socket that one user holds at a time through a fair single-permit semaphore. releaseOrClose
 * checks the force-close flag: if the flag is set, it clears it and has SocketPool delist and
 * close the socket; if not, it frees the permit for the next acquire.
 */
package lanviTra;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class PooledSocket extends Socket {
	private Semaphore lock = new Semaphore(1, true);
	private AtomicBoolean forceSocketClose = new AtomicBoolean(false);

	public void acquire() throws InterruptedException {
		lock.acquire();
	}

	public void release() {
		lock.release();
	}

	@Override
	public void close() {
		setForceSocketClose(true);
		releaseOrClose();
	}

	public PooledSocket releaseOrClose() {
		if (isForceSocketClose()) {
			setForceSocketClose(false);
			SocketPool.deleteSocket(this);
			return null;
		}
		
		// Else return to the pool
		release();
		return this;
	}

	/**
	 * SocketPool.deleteSocket calls this method. releaseOrClose has already cleared the flag by
	 * then, so the nested call takes the release path and does not delete a second time.
	 */
	public void closeSuper() throws IOException {
		super.close();
		releaseOrClose();
	}

	public boolean isForceSocketClose() {
		return forceSocketClose.get();
	}

	public void setForceSocketClose(boolean forceSocketClose) {
		this.forceSocketClose.set(forceSocketClose);
	}
}
