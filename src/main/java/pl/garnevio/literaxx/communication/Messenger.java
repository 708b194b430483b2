/*
 * Runs one two-way connection as two threads over a StreamProvider. The sender writes a protocol
 * version byte, then serialized Messages from a bounded queue, and sends pings when idle; the
 * receiver checks the peer's version byte, reads Messages and posts each non-ping one to an
 * Android Handler. The owner learns of events only through that Handler: success once both threads
 * have their streams, one post per message, and failure on an I/O error. Posting waits until
 * setMessageHandler() supplies a handler or stop() is called; call start() once, and stop() ends
 * both threads and closes the provider.
 */
package pl.garnevio.literaxx.communication;

import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;

public class Messenger {

	private static final int MSG_BASE = 500;

	/**
	 * Handler what-codes: 501 carries a ConnectionFailedEnvelope, 502 this Messenger, 503 a
	 * MessageEnvelope.
	 */
	public static final int MESSAGE_CONNECTION_FAILED = MSG_BASE + 1;
	public static final int MESSAGE_CONNECTION_SUCCEEDED = MSG_BASE + 2;
	public static final int MESSAGE_HANDLE_MESSAGE = MSG_BASE + 3;

	private static final String TAG = Messenger.class.getSimpleName();
	/**
	 * Sent as the first raw byte, before the object stream; a peer whose byte differs is refused.
	 */
	private static final byte PROTOCOL_VERSION = 3;

	/**
	 * Besides the app's own classes, the only classes a received message may hold: the values and
	 * collections its data is sent in. Any other class ends the connection before it is loaded.
	 */
	private static final Set<String> MESSAGE_DATA_CLASSES = new HashSet<String>(Arrays.asList("java.lang.Enum",
			"java.lang.Boolean", "java.util.ArrayList", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.Collections$UnmodifiableCollection", "java.util.Collections$UnmodifiableList",
			"[Ljava.lang.Object;"));

	private volatile Handler messageHandler;

	private volatile boolean isStopped = false;

	/**
	 * Counts idle send periods since anything was last received; the receiver resets it on every
	 * message, pings included.
	 */
	private volatile byte pingsUnanswered = 0;

	private volatile boolean isConnected = false;
	private final StreamProvider streamProvider;
	private final String deviceName;

	private final SendingThread sendingThread;
	private final ReceivingThread receiveThread;

	public Messenger(StreamProvider streamProvider, String deviceName) {
		this.streamProvider = streamProvider;
		this.deviceName = deviceName;
		sendingThread = new SendingThread();
		receiveThread = new ReceivingThread();
	}

	public void start() {
		sendingThread.start();
		receiveThread.start();
	}

	public void sendMessage(Message message) {
		sendingThread.queueMessage(message);
	}

	/**
	 * Sets isStopped first so that handleFailure() does nothing further and waiters in
	 * getMessageHandler() return. The sender is interrupted only if its queue is empty, otherwise
	 * it drains its queue, and it gets up to 400 ms before the receiver is interrupted and the
	 * provider is closed.
	 */
	public void stop() {
		isStopped = true;
		synchronized (this) {
			notifyAll();
		}
		sendingThread.finish();
		try {
			// stop() can run on the sender itself through handleFailure(), and a thread cannot
			// wait for its own end.
			if (Thread.currentThread() != sendingThread) {
				sendingThread.join(400);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		receiveThread.finish();
		try {
			synchronized (this) {
				streamProvider.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not close stream provider", e);
		}
	}

	public synchronized void setMessageHandler(Handler messageHandler) {
		this.messageHandler = messageHandler;
		notifyAll();
	}

	/**
	 * Blocks until a handler is set; once stopped it returns whatever is set, which may be null.
	 */
	private Handler getMessageHandler() {
		if (messageHandler != null) {
			return messageHandler;
		}
		try {
			synchronized (this) {
				while (messageHandler == null && !isStopped) {
					wait();
				}
			}
		} catch (InterruptedException e) {
			// stop() interrupts a thread that waits here; only then is a missing handler expected.
			if (!isStopped) {
				throw new RuntimeException("This should never happed", e);
			}
		}
		return messageHandler;
	}

	private void handleFailure(Exception e) {
		if (!isStopped) {
			// After stop() the handler lookup no longer blocks, so if no handler has been set yet
			// the failure is not reported.
			stop();
			Handler mh = getMessageHandler();
			if (mh != null) {
				mh.obtainMessage(MESSAGE_CONNECTION_FAILED, new ConnectionFailedEnvelope(this, e)).sendToTarget();
			}
		}
	}

	private synchronized void handleSuccess() {
		// Posts success only when both threads have set connectionSuccess; the method's lock and
		// the flag reset keep it from being posted twice.
		if (sendingThread.connectionSuccess && receiveThread.connectionSuccess && !isStopped) {
			Handler mh = getMessageHandler();
			if (mh != null) {
				mh.obtainMessage(MESSAGE_CONNECTION_SUCCEEDED, this).sendToTarget();
			}
			receiveThread.connectionSuccess = sendingThread.connectionSuccess = false;
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isStopped() {
		return isStopped;
	}

	@Override
	public String toString() {
		return "Messenger" + "(" + getDeviceName() + ")";
	}

	private abstract class ConnectionThread extends Thread {
		protected volatile boolean connectionSuccess = false;

		protected volatile boolean stop;

		protected ConnectionThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				loop();
			} catch (IOException e) {
				Log.w(TAG, "Exception in " + Thread.currentThread().getName(), e);
				// An error raised after finish() was requested, such as one from the closed
				// provider, is only logged.
				if (!stop) {
					stop = true;
					handleFailure(e);
				}
			} catch (InterruptedException e) {
				if (!stop) {
					throw new RuntimeException("Sending thread interrupted without stopping", e);
				}
			}
		}

		protected void connectionSucceeded() {
			connectionSuccess = true;
			handleSuccess();
		}

		/**
		 * Without forceInterrupt the thread just sees stop and exits when its loop allows. With
		 * it, the interrupt and closing the provider also wake a blocked poll or read.
		 */
		protected void finish(boolean forceInterrupt) {
			if (!stop) {
				Log.d(TAG, "Finishing " + this.getClass().getSimpleName());
				stop = true;
				if (forceInterrupt) {
					interrupt();
					try {
						streamProvider.close();
					} catch (IOException e) {
						Log.w(TAG, "Exception while closing stream provider", e);
					}
				}
			}
		}

		protected abstract void loop() throws IOException, InterruptedException;
	}

	public interface StreamProvider extends Closeable {

		InputStream getInputStream() throws IOException;

		OutputStream getOutputStream() throws IOException;

		long getPingPeriod();
	}

	public static class ConnectionFailedEnvelope {

		public final Messenger serverMessenger;
		public final Exception cause;

		public ConnectionFailedEnvelope(Messenger serverMessenger, Exception cause) {
			super();
			this.serverMessenger = serverMessenger;
			this.cause = cause;
		}

	}

	public static class MessageEnvelope {

		public final Message message;
		public final Messenger source;

		public MessageEnvelope(Message message, Messenger source) {
			super();
			this.message = message;
			this.source = source;
		}
	}

	private class SendingThread extends ConnectionThread {

		private static final int PING_PATIENCE = 3;

		/**
		 * Holds up to 20 messages; queueMessage() blocks its caller while the queue is full.
		 */
		private final BlockingQueue<Message> messageQueue = new ArrayBlockingQueue<Message>(20);
		private final Message pingMessage = new Message(Message.MessageType.PING, null);

		public SendingThread() {
			super(Messenger.this.getClass().getSimpleName() + " Sender");
		}

		@Override
		public void loop() throws IOException, InterruptedException {
			OutputStream outputStream = streamProvider.getOutputStream();
			isConnected = true;
			// The version byte goes out raw, before the ObjectOutputStream writes its own header.
			outputStream.write(PROTOCOL_VERSION);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
			connectionSucceeded();
			try {
				// Keeps running after stop while messages remain, so queued ones are still sent.
				while (!stop || !messageQueue.isEmpty()) {
					objectOutputStream.flush(); // a pipe's reader wakes only on flush
					// The ping period is in seconds; null means nothing was queued in that time.
					Message msg = messageQueue.poll(streamProvider.getPingPeriod(), TimeUnit.SECONDS);
					if (msg == null) {
						// The count is tested before it is incremented: idle periods one to four
						// send pings and raise it to 4, and the fifth in a row with nothing
						// received throws.
						if (pingsUnanswered++ > PING_PATIENCE) {
							Log.e(TAG, "Waiting for ping for too long...");
							throw new IOException("Connection lost");
						}
						msg = pingMessage;
					}
					if (msg != null) {
						objectOutputStream.writeObject(msg);
						// Forgets objects already written, so an object sent again or changed is
						// written in full rather than as a back-reference.
						objectOutputStream.reset();
						if (msg.getMessageType() == Message.MessageType.GOODBYE) {
							// After GOODBYE the loop sends what is still queued and then ends;
							// later queueMessage() calls throw unless the Messenger is stopped.
							finish(false);
						}
					}
				}
			} finally {
				// Streams are closed under the Messenger lock, which stop() also holds when it
				// closes the provider.
				synchronized (Messenger.this) {
					objectOutputStream.close();
				}
			}
		}

		public void queueMessage(Message message) {
			if (stop) {
				// After stop() the message is dropped: a reply may still be made to a device that
				// has just left.
				if (!isStopped) {
					throw new IllegalStateException("This thread has finished.");
				}
			} else {
				try {
					messageQueue.put(message);
				} catch (InterruptedException e) {
					// If interrupted while waiting for space, it retries once, since the exception
					// cleared the interrupt flag, and then restores the flag for the caller.
					try {
						messageQueue.put(message);
						Thread.currentThread().interrupt();
					} catch (InterruptedException e1) {
						throw new RuntimeException("The same thread interrupted again?");
					}
				}
			}
		}

		public void finish() {
			// Interrupts only when nothing is queued; otherwise the loop drains the queue before
			// it exits.
			finish(messageQueue.isEmpty());
		}

	}

	private class ReceivingThread extends ConnectionThread {

		public ReceivingThread() {
			super(Messenger.this.getClass().getSimpleName() + " Receiver");
		}

		@Override
		public void loop() throws IOException {
			InputStream inputStream = streamProvider.getInputStream();
			byte opponentSideProtocol = (byte) inputStream.read();
			// End of stream reads -1, which fails this check and is reported as an older peer
			// version; the exception's flag tells whether the peer is newer.
			if (opponentSideProtocol != PROTOCOL_VERSION) {
				synchronized (Messenger.this) {
					inputStream.close();
					throw new IncompatibleVersionException(opponentSideProtocol > PROTOCOL_VERSION);
				}
			}
			ObjectInputStream objectInputStream = new ObjectInputStream(inputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// InvalidClassException is an IOException, so a rejected class or proxy ends
					// the connection through run() as a failure.
					if (!desc.getName().startsWith("pl.garnevio.literaxx.") && !MESSAGE_DATA_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not a message class");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
					throw new InvalidClassException("proxy", "not a message class");
				}
			};
			connectionSucceeded();
			try {
				do {
					Message message;
					try {
						message = (Message) objectInputStream.readObject();
					} catch (ClassNotFoundException | ClassCastException e) {
						Log.e(TAG, "Could not recreate received object", e);
						break;
					}
					try {
						if (message.getMessageType() != Message.MessageType.PING) {
							Handler mh = getMessageHandler();
							if (mh != null) {
								mh.obtainMessage(MESSAGE_HANDLE_MESSAGE, new MessageEnvelope(message, Messenger.this)).sendToTarget();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Message dispatching failed", e);
					}
					// Any received message, even one that failed to dispatch, counts as proof that
					// the peer is alive.
					pingsUnanswered = 0;
				} while (!stop);
			} finally {
				synchronized (Messenger.this) {
					objectInputStream.close();
				}
			}
		}

		public void finish() {
			// Always interrupts, because the receiver is usually blocked in readObject().
			finish(true);
		}
	}

}
