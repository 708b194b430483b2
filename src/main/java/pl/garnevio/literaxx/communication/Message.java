/*
 * Defines the unit exchanged between devices: a MessageType plus an optional payload. Messages
 * travel whole through Java serialization, so the payload must be serializable and, for the
 * receiving Messenger to accept it, built only from the app's own classes and the few standard
 * ones it allows.
 */
package pl.garnevio.literaxx.communication;

import java.io.Serializable;
import java.util.EnumSet;

public class Message implements Serializable {

	public static enum MessageType {
		ADD_PLAYER,
		PLAYER_CHANGE_ACCEPTED,
		TOO_MANY_PLAYERS,
		DUPLICATED_NICKNAME,
		INVALID_NICKNAME,
		INVALID_STATE,
		REMOVE_PLAYER,
		PLAYERS_CHANGED,
		START_GAME,
		MOVE,
		VERIFY_MOVE,
		OPPONENT_VERIFICATION,
		PLAYER_READY,
		PAUSE,
		DEVICES_MISSING,
		RECONNECT,
		SYNCHRONIZE,
		BACK_TO_LOBBY,
		PING,
		ERROR,
		GOODBYE;
	}

	/**
	 * Cached once, since each values() call returns a new array.
	 */
	public static final MessageType[] allMessages = MessageType.values();

	public static EnumSet<MessageType> RESPONSES = EnumSet.of(MessageType.PLAYER_CHANGE_ACCEPTED, MessageType.TOO_MANY_PLAYERS,
			MessageType.DUPLICATED_NICKNAME, MessageType.INVALID_NICKNAME, MessageType.INVALID_STATE);

	private MessageType messsageType;

	private Object data;

	public MessageType getMessageType() {
		return messsageType;
	}

	public Message(MessageType type, Object data) {
		this.messsageType = type;
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
