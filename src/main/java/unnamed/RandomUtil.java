package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The game's texts, string helpers, random numbers and the one-string records kept in RMS.
 */
public final class RandomUtil {

	/** The lines of the language file, by index. */
	public static String[] strings;

	private static final Random random = new Random();

	/**
	 * One string per line of the UTF-8 resource; empty lines are kept so indices stay put.
	 */
	public static final void loadStrings(String resource) {
		try {
			strings = split(new String(ResourceLoader.getInstance().loadBytes(resource), "UTF-8"), '\n');
		} catch (Exception e) {
			e.printStackTrace();
			strings = new String[0];
		}
	}

	public static final String replace(String s, String from, String to) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) >= 0) {
			result.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return result.append(s.substring(start)).toString();
	}

	public static final String[] split(String s, char delimiter) {
		Tokenizer tokenizer = new Tokenizer(s, delimiter);
		String[] parts = new String[tokenizer.countTokens()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = tokenizer.nextToken();
		}
		return parts;
	}

	/**
	 * The highlighted menu item's text: the racing font has capitals only.
	 */
	public static final String localize(String label) {
		return label.toUpperCase();
	}

	public static final int randomRange(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Keeps data as the only record of the store called name.
	 */
	public static final void saveRecord(String name, String data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// nothing saved yet
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.getBytes("UTF-8");
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The string saveRecord kept under name, or "" when there is none.
	 */
	public static final String loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			String data = "";
			if (store.getNumRecords() > 0) {
				data = new String(store.enumerateRecords(null, null, false).nextRecord(), "UTF-8");
			}
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return "";
		}
	}
}
