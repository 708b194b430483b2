/*
 * Unchecked exception that only carries a message text.
 */
package pl.garnevio.literaxx.core.exceptions;

public class InvalidGameStateException extends RuntimeException {

	public InvalidGameStateException(String message) {
		super(message);
	}
}
