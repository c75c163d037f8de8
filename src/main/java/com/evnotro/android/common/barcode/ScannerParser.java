package com.evnotro.android.common.barcode;

import android.bluetooth.BluetoothDevice;

import com.evnotro.android.common.ByteMessage;
import com.evnotro.android.common.DtrError;

import java.io.UnsupportedEncodingException;

/**
 * Each supported scanner pairs a display name with a Parser. Parsers consume bytes from the front
 * of the ByteMessage, so one message may need several calls.
 */
public class ScannerParser {

	/**
	 *  A scanner parser finds barcode strings in a stream of bytes
	 *  coming from the Bluetooth scanner device under different 
	 *  circumstances.
	 */
	public interface Parser { String getBarcode(ByteMessage msg); }

	/**
	 * This parser looks for the first CR or LF character and assumes that the 
	 * bytes between the start of the message sequence and that character are 
	 * the bytes that comprise the barcode.
	 */
	public static class EOLTerminator implements Parser
	{
		/**
		 * CR and LF; whichever comes first ends the barcode.
		 */
		final byte[] terms = { 0x0d, 0x0a };

		@Override
		public String getBarcode(ByteMessage buffer)
		{
			String rslt = null;
			// With no terminator, this returns null and leaves the buffer untouched, so a later
			// call can finish the barcode once more bytes arrive.
			int terminator = buffer.findAny(terms);

			if (terminator > 0)
			{
				try {
					rslt = buffer.asString(0, terminator, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					DtrError.report_error("Unsupported encoding - US-ASCII", e);
				}

				// Drops the barcode and one terminator. "1234\r\n" gives terminator 4, returns
				// "1234" and removes 5 bytes. The leftover "\n" is then discarded by the next
				// call's zero branch.
				buffer.remove(0, terminator + 1);
			} else if (terminator == 0)
			{
				// A terminator at the start of the stream would 
				// give an empty barcode. Since we can't have an 
				// empty barcode, just remove this character from 
				// the stream and look for a barcode after it.
				buffer.remove(0, terminator + 1);
				rslt = getBarcode(buffer);
			}

			return rslt;
		}
	}

	/**
	 * This parser reads the length of the message from a single byte at 
	 * the given offset and then grabs the bytes of that message. A number 
	 * of leading and trailing bytes are skipped to allow different scanners 
	 * to use different islands of protocol data between the message framing 
	 * bytes and the barcode string.
	 */
	public static class ByteCountedWithJunk implements Parser
	{
		final int offset;
		final boolean inclusive;
		final int leading;
		final int trailing;

		public ByteCountedWithJunk(int offset, boolean inclusive, int leading, int trailing)
		{
			this.offset = offset;
			this.inclusive = inclusive;
			this.leading = leading;
			this.trailing= trailing;
		}

		@Override
		public String getBarcode(ByteMessage msg)
		{
			String rslt = null;

			if (msg.len >= offset + 1 /* the length byte must be present */)
			{
				byte[] data = msg.data;
				int barcodeLen = data[offset];
				// Example: length byte 10 with inclusive false gives barcodeLen 11.
				if (!inclusive) {barcodeLen++;} //include + 1 byte after the reported size
				// Continuing the example, the message must hold 12 bytes, and all 12 are removed.
				// Until then the bytes stay for a later call.
				if (msg.len >= barcodeLen + 1)
				{
					try {
						rslt = msg.asString(offset + 1 + leading, barcodeLen - trailing + 1, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						DtrError.report_error("Unsupported encoding - US-ASCII", e);
					}

					msg.remove(0, barcodeLen + 1);
				}
			}

			return rslt;
		}
	}

	public static class ScannerDesc
	{
		final Parser parser;
		final String name;

		public ScannerDesc(String name, Parser parser)
		{
			this.parser = parser;
			this.name = name;
		}
	}

	/**
	 * Returns null when the device has no name or matches no entry. The "1664" prefix is tested
	 * before the pattern, so the pattern only adds names 1660 to 1663 followed by 2 or 3 capitals
	 * and 6 digits.
	 */
	public static ScannerDesc getDeviceSupport(BluetoothDevice bd)
	{
		ScannerDesc rslt = null;
		String name = bd.getName();
		
		if (name != null)
		{
			if (name.startsWith("CS3070:"))
			{
				rslt = new ScannerDesc(name + " (Symbol)", new EOLTerminator());
			} else if (name.startsWith("CT10"))
			{
				rslt = new ScannerDesc(name + " (Cilico CT10)", new EOLTerminator());
			} else if (name.startsWith("CT20"))
			{
				rslt = new ScannerDesc(name + " (Cilico CT20)", new EOLTerminator());
			} else if (name.startsWith("BarCode ScannerSPP"))
			{
				rslt = new ScannerDesc(name + " (Symcode)", new EOLTerminator());
			} else if (name.startsWith("1664"))
			{
				rslt = new ScannerDesc(name + " (CipherLab)", new EOLTerminator());
			} else if(name.matches("^166[0-4][A-Z]{2,3}[0-9]{6}$"))
			{
				rslt = new ScannerDesc(name + " (CipherLab)", new EOLTerminator());
			} else if("Wireless Scanner".equals(name))
			{
				rslt = new ScannerDesc(name + " (Unitech MS910 " + bd.getAddress() + ")", new EOLTerminator());
			} else if("SA200BT".equals(name))
			{
				rslt = new ScannerDesc(name + " (Swift Auto " + bd.getAddress() + ")", new EOLTerminator());
			} else if(name.startsWith("Socket CHS ["))
			{
				rslt = new ScannerDesc(name + " (Series 7)", new ByteCountedWithJunk(0, false, 4, 2));
			} else if(name.startsWith("General Bluetooth HID"))
			{
				rslt = new ScannerDesc(name + " (WillinGo)", new EOLTerminator());
			} else if(name.startsWith("4820I"))
			{
				rslt = new ScannerDesc(name + " (Honeywell)", new EOLTerminator());
			}
		}


		return rslt;
	}
}
