package lanviTra;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SocketPool
{
	/**
	 * Shared by every SocketPool instance; all access goes through listLock.
	 */
	private static final List<PooledSocket> socketList = new LinkedList<>();
	private static final Semaphore listLock = new Semaphore(1, true);

	// Registered once, however many instances are made
	static {
		// On JVM exit every pooled socket is closed and removed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Iterate over a copy, deleteSocket removes entries from the list
			for (PooledSocket socket : new ArrayList<>(socketList)) {
				try {
					SocketPool.deleteSocket(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	// API
	public PooledSocket acquireSocket(InetSocketAddress address, int timeout) throws IOException {
		// Returns the socket already holding its permit; the caller must hand it back through
		// releaseOrClose or releaseSocket.
		PooledSocket retVal = null;

		retVal = acquireFromList(address);

		while (retVal == null) {
			retVal = create(address, timeout);
			// null when another caller listed a socket for this address first; that one is used
			if (retVal == null)
				retVal = acquireFromList(address);
		}

		return retVal;
	}

	/**
	 * Returns the permit only; the socket stays connected and listed.
	 */
	public void releaseSocket(PooledSocket ps) {
		ps.release();
	}

	/**
	 * Static so PooledSocket.close can reach it. The entry is removed even when closing throws,
	 * and that IOException is dropped.
	 */
	public static void deleteSocket(PooledSocket ps) {
		try {
			listLock.acquire();
			try {
				getSocketlist().remove(ps);
				ps.closeSuper();
			} catch (IOException ioe) {
			} finally {
				listLock.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private PooledSocket create(InetSocketAddress address, int timeout) throws IOException {
		PooledSocket retVal = new PooledSocket();

		try {
			listLock.acquire();
			boolean lockReleased = false;
			try {

				// Check to be sure a socket with the same address and port is not
				// already in the list
				for (PooledSocket ps : getSocketlist()) {
					// Matches on address text and port; when a match exists this returns null
					// rather than a second connection.
					String s1 = ps.getInetAddress().toString(), s2 = address.getAddress().toString();
					if (s1.equals(s2) && ps.getPort() == address.getPort()) {
						retVal = null;
						break;
					}
				}

				if (retVal != null) {
					// The permit is taken before the socket joins the list, so no other caller can
					// acquire it between add and return.
					retVal.acquire();
					retVal.connect(address, timeout);
					retVal.setReuseAddress(true);
					getSocketlist().add(retVal);
				}
			} catch (IOException ioe) {
				// Release before closing, close() takes the list lock itself
				listLock.release();
				lockReleased = true;
				retVal.close();
				retVal = null;
				throw ioe;
			} finally {
				if (!lockReleased)
					listLock.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new InterruptedIOException();
		}

		return retVal;
	}

	private PooledSocket acquireFromList(InetSocketAddress address) throws InterruptedIOException {
		PooledSocket retVal = null;
		try {
			listLock.acquire();
			try {
				for (PooledSocket ps : getSocketlist()) {
					String s1 = ps.getInetAddress().toString(), s2 = address.getAddress().toString();
					if (s1.equals(s2) && ps.getPort() == address.getPort()) {
						retVal = ps;
						break;
					}
				}
			} finally {
				listLock.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Don't lock the semaphore while acquiring the socket, it might be long
		if (retVal != null) {
			try {
				// May block until the current holder releases; the list lock is already free, so
				// other sockets can still be created or deleted meanwhile.
				retVal.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new InterruptedIOException();
			}
			// Closed and delisted by its holder meanwhile; the caller makes a new one
			if (retVal.isClosed())
				retVal = null;
		}

		return retVal;
	}

	public static List<PooledSocket> getSocketlist() {
		return socketList;
	}
}
