package com.ti.et.navnetcommproxy;

/**
 * Class MessageFactory provides factory methods for creating message
 * objects. </br> Note: all message objects are singletons. 
 *
 *
 */
public final class MessageFactory {

	/**
	 * Message for activating the naming service.
	 */
	private static final Message SYNC_MSG = new SyncMessage();

	/**
	 * Message for deactivating the naming service.
	 */
	private static final Message END_MSG = new EndMessage();
	
	/**
	 * Message for turning ON the blinking led.
	 */
	private static final Message BLINK_ON_MSG = new BlinkONMessage();
	
	/**
	 * Message for turning OFF the blinking led.
	 */
	private static final Message BLINK_OFF_MSG = new BlinkOFFMessage();
	
	
	/**
	 * Message specifying that calc is in transfer state (starting anouncing)
	 */
	private static final Message TRANSFER_START_STATE_MSG = new TransferStartMessage();
	
	/**
	 * Message specifying that calc is out of transfer state (stopping anouncing)
	 */
	private static final Message TRANSFER_STOP_STATE_MSG = new TransferStopMessage();
	
	/**
	 * Message specifying that calc finished receiving files stored in
	 * Device flash
	 */
	private static final Message TRANSFER_FINISHED_STATE_MSG = new TransferFinishedMessage();	
	
	
	/**
	 * Private constructor, because this is utility class
	 */
	private MessageFactory() {
	}
	
	/**
	 * Creates messages which activates naming service on calc.
	 * 
	 * @return SYNC message
	 */
	public static Message createSyncMessage() {
		// Every factory method returns one shared instance, so identity comparison between two
		// results of the same method holds.
		return SYNC_MSG;
	}

	/**
	 * Creates messages which deactivates naming service on calc.
	 * 
	 * @return END message
	 */
	public static Message createEndMessage() {
		return END_MSG;
	}
	
	/**
	 * Creates messages which activates/turns ON the Led on device
	 * 
	 * @return BLINK ON message
	 */
	public static Message createBlinkONMessage() {
		return BLINK_ON_MSG;
	}
	
	/**
	 * Creates messages which deactivates/turns OFF the Led on device
	 * 
	 * @return BLINK OFF message
	 */
	public static Message createBlinkOFFMessage() {
		return BLINK_OFF_MSG;
	}
	
	
	/**
	 * Returns the shared two byte message with second byte 0x00.
	 */
	public static Message createTransferStartStateMessage() 
	{
		return TRANSFER_START_STATE_MSG;
	}
	
	public static Message createTransferStopStateMessage()
	{
		return TRANSFER_STOP_STATE_MSG;
	}
	
	public static Message createTransferFinishedStateMessage()
	{
		return TRANSFER_FINISHED_STATE_MSG;
	}
	
	
	/******************************************************************************
	 *****                  Message implementation classes                         *
	 *****************************************************************************/
	
	/**
	 * Class SyncMessage starts naming service on calc.
	 *
	 */
	private static class SyncMessage implements Message  {

		/**
		 * The same array instance is returned on every call and the message object is shared, so
		 * callers must not modify the returned bytes.
		 */
		private static final byte[] BYTES = { '1' };

		public byte[] toByteArray() {
			return BYTES;
		}

	}

	/**
	 * Class EndMessage ends naming service on calc.
	 *
	 */
	private static class EndMessage implements Message {

		private static final byte[] BYTES = { '2' };

		public byte[] toByteArray() {
			return BYTES;
		}
	}
	
	
	/**
	 * Class TransferStartMessage is info message 
	 * passed to device
	 *
	 */
	private static class TransferStartMessage implements Message {

		/**
		 * Transfer state messages share the leading 0xF1 byte; only the second byte tells start,
		 * stop and finished apart.
		 */
		private static final byte[] BYTES = { (byte)0xF1, (byte)0x00 };

		public byte[] toByteArray() {
			return BYTES;
		}
	}
	
	/**
	 * Class TransferStopMessage is info message 
	 * passed to device
	 *
	 */
	private static class TransferStopMessage implements Message {

		private static final byte[] BYTES = { (byte)0xF1, (byte)0x01 };

		public byte[] toByteArray() {
			return BYTES;
		}
	}
	
	
	/**
	 * Class TransferFinishedMessage is info message 
	 * passed to device
	 *
	 */
	private static class TransferFinishedMessage implements Message {

		private static final byte[] BYTES = { (byte)0xF1, (byte)0x02 };

		public byte[] toByteArray() {
			return BYTES;
		}
	}
	
	/**
	 * Class BlinkONMessage activates the blink on led
	 * passed to device
	 *
	 */
	private static class BlinkONMessage implements Message {

		/**
		 * Blink messages use leading byte 0xF0; a second byte of 0x01 turns the led on and 0x00
		 * turns it off.
		 */
		private static final byte[] BYTES = { (byte)0xF0, (byte)0x01 };

		public byte[] toByteArray() {
			return BYTES;
		}
	}
	
	
	
	/**
	 * Class BlinkOFFMessage deactivates the blink on led
	 * passed to device
	 *
	 */
	private static class BlinkOFFMessage implements Message {

		private static final byte[] BYTES = { (byte)0xF0, (byte)0x00 };

		public byte[] toByteArray() {
			return BYTES;
		}
	}	
		
}
