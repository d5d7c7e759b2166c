package com.cymevan.fazmais.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils extends ContextWrapper {
	private static final String TAG = "UTILS";
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	public Utils(Context base) {
		super(base);
	}

	public static String parseBytesToHex(List<Integer> listBytes) {
		return bytesToHex(listBytes);
	}

	public static String convertHexToAscii(String hexa){
		if (hexa == null) return "";
		StringBuilder str = new StringBuilder();
		// Takes two hex digits per char, so "4142" gives "AB". An odd length throws
		// StringIndexOutOfBoundsException.
		for (int i = 0; i < hexa.length(); i += 2) {
			str.append((char) Integer.parseInt(hexa.substring(i, i + 2), 16));
		}
		return str.toString();
	}

	/**
	 * Calcula o valor do checksum de uma lista de bytes.
	 *
	 * @param listData Dados.
	 * @param ignoreLastByte <code>true</code> quando o último byte que não será considerado no checksum.
	 * @return Valor em bytes.
	 */
	public static byte calculateChecksum(List<Integer> listData, boolean ignoreLastByte) {
		if (listData == null) return 0;

		// With an empty list and ignoreLastByte the length is -1, so the loop is skipped and 0 is
		// returned.
		int lengthList = (ignoreLastByte ? listData.size() - 1 : listData.size());

		byte result = 0;
		for (int index = 0; index < lengthList; index++) {
			// The sum wraps in a signed byte, so 0xFF + 0x02 gives 0x01.
			result += (byte) (int) listData.get(index);
		}

		return result;
	}

	/**
	 * Calcula o valor do checksum de uma lista de bytes para leitura.
	 *
	 * @param listData Dados.
	 * @return Valor em bytes.
	 */
	public static byte calculateChecksumReading(List<Integer> listData) {
		return calculateChecksum(listData, true);
	}

	/**
	 * Calcula o valor do checksum de uma sequência hexadecimal para envio.
	 *
	 * @param listData Dados.
	 * @return Valor em bytes.
	 */
	public static byte calculateChecksumSending(String listData) {
		return calculateChecksum(parse(listData), false);
	}

	/**
	 * Keeps Java's signed values, so 0xFF becomes -1; bytesToHex masks it back.
	 */
	public static List<Integer> parse(byte[] bytes) {
		List<Integer> list = new ArrayList<>();
		for (byte b : bytes) {
			list.add((int) b);
		}

		return list;
	}

	/**
	 * Faz o parse da sequência hexadecima para lista de bytes.
	 *
	 * @param value Hexa a ser convertida.
	 * @return Valores da  hexa.
	 */
	public static List<Integer> parse(String value) {
		// Spaces are stripped first, so "0A 1B" and "0A1B" both give [10, 27]. Non-hex digits are
		// logged and rethrown.
		String hexa = value.replace(" ", "");
		List<Integer> list = new ArrayList<>();

		for (int index = 0; index < hexa.length(); index += 2) {
			try {
				list.add(Integer.parseInt(hexa.substring(index, index + 2), 16));
			} catch (NumberFormatException e) {
				Log.e(TAG, String.format("Erro ao converter valor %s", value));
				throw e;
			}
		}

		return list;
	}

	public static void logListByte(byte[] arrayBytes) {
		List<Integer> listBytes = parse(arrayBytes);
		logListByte(listBytes);
	}

	public static void logListByte(List<Integer> listBytes) {
	}

	public static String bytesToHex(List<Integer> bytes) {
		if (bytes == null) return "";

		char[] hexChars = new char[bytes.size() * 2];
		for (int j = 0; j < bytes.size(); j++) {
			// The mask maps negative values into 0-255, so -1 becomes "FF". Output is uppercase,
			// two chars per element.
			int v = bytes.get(j) & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Returns true when the path already exists, whether it is a file or a directory.
	 */
	public static boolean createDirIfNotExists(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return file.mkdirs();
		}
		return true;
	}

	public static String toASCII(List<Integer> listIntegers) {
		if (listIntegers == null) return "";
		char[] chars = new char[listIntegers.size()];
		for (int i = 0; i < listIntegers.size(); i++) {
			// Each value becomes one char without masking, so 65 gives 'A'.
			chars[i] = (char) (int) listIntegers.get(i);
		}
		return new String(chars);
	}
}
