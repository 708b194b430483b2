/*
 * Static helpers for the game screens. Dictionaries are built from raw resources by walking a
 * chain of DictInfo entries: a language either names one full dictionary resource, or names a base
 * entry plus lists of invalid and valid words that ComposedDictionary layers over that base. The
 * remaining helpers format durations and timestamps, report whether a hardware menu key exists,
 * and open the app's market page. timeToString reuses one static builder, and formatTime caches
 * its formats in static fields.
 */
package pl.garnevio.literaxx.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.core.ComposedDictionary;
import pl.garnevio.literaxx.core.Dictionary;
import pl.garnevio.literaxx.core.SimpleDictionary;
import pl.garnevio.literaxx.core.TileSet;

public class Util {
	/**
	 * Cleared at the start of each timeToString call and reused.
	 */
	private static StringBuilder sb = new StringBuilder();

	/**
	 * Holds either a full dictionary id (base and word-list ids unset) or a base entry plus two
	 * word-list ids (dictionary id -1).
	 */
	private static class DictInfo {
		final DictInfo baseDictInfo;
		final int dictResId;
		final int invalidWordsResId;
		final int validWordsResId;

		public DictInfo(DictInfo baseDictInfo, int dictResId,
				int invalidWordsResId, int validWordsResId) {
			this.baseDictInfo = baseDictInfo;
			this.dictResId = dictResId;
			this.invalidWordsResId = invalidWordsResId;
			this.validWordsResId = validWordsResId;
		}
	}

	private static final Map<TileSet.Language, DictInfo> dictionaryInfos = new HashMap<TileSet.Language, DictInfo>();
	static {
		DictInfo pl_04 = new DictInfo(null, R.raw.dict_pl_04, -1, -1);
		dictionaryInfos.put(TileSet.Language.PL_04, pl_04);

		DictInfo pl_03 = new DictInfo(pl_04, -1, R.raw.diff_pl_03_invalid, R.raw.diff_pl_03_valid);
		dictionaryInfos.put(TileSet.Language.PL_03, pl_03);

		DictInfo pl_02 = new DictInfo(pl_03, -1, R.raw.diff_pl_02_invalid, R.raw.diff_pl_02_valid);
		dictionaryInfos.put(TileSet.Language.PL_02, pl_02);

		// PL resolves through PL_02 and PL_03 down to the full PL_04 dictionary.
		DictInfo pl = new DictInfo(pl_02, -1, R.raw.diff_pl_01_invalid, R.raw.diff_pl_01_valid);
		dictionaryInfos.put(TileSet.Language.PL, pl);

		DictInfo en_01 = new DictInfo(null, R.raw.dict_en_01, -1, -1);
		dictionaryInfos.put(TileSet.Language.EN, en_01);
	}

	@TargetApi(14)
	public static boolean isMenuKeyAvailable(Context context) {
		// API levels 11 to 13 always return false.
		return (Build.VERSION.SDK_INT <= 10) || // SDK <= 10
				(Build.VERSION.SDK_INT >= 14 && ViewConfiguration.get(context).hasPermanentMenuKey()); // SDK >= 14
	}

	public static void goToGooglePlay(Context context) {
		Uri uri = Uri.parse("market://details?id=pl.garnevio.literaxx");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(goToMarket);
	}

	public static Dictionary loadDictionary(TileSet.Language dictionaryLang,
			Context context) {
		DictInfo dictInfo = dictionaryInfos.get(dictionaryLang);
		return loadDictionary(dictInfo, context);
	}

	private static Dictionary loadDictionary(DictInfo dictInfo, Context context) {
		// A full dictionary loads directly. Otherwise the base is resolved recursively first. PL
		// loads seven resources: PL_04's dictionary and then two lists for each of three layers.
		if (dictInfo.dictResId != -1) {
			return loadSimpleDictionary(context, dictInfo.dictResId);
		} else {
			Dictionary baseDict = loadDictionary(dictInfo.baseDictInfo, context);
			Dictionary invalidWords = loadSimpleDictionary(context, dictInfo.invalidWordsResId);
			Dictionary validWords = loadSimpleDictionary(context, dictInfo.validWordsResId);
			return new ComposedDictionary(baseDict, invalidWords, validWords);
		}
	}

	private static Dictionary loadSimpleDictionary(Context context, int dictResId) {
		try {
			InputStream dictInputStream = context.getResources().openRawResource(dictResId);
			try {
				return SimpleDictionary.load(dictInputStream);
			} finally {
				dictInputStream.close();
			}
		} catch (IOException e) {
			// Read failures become unchecked, so callers need no IOException handling.
			throw new RuntimeException("Dictionary resource is corrupted", e);
		}
	}

	public static String timeToString(int seconds) {
		// Negative input prints as "0:00".
		seconds = Math.max(seconds, 0);
		sb.setLength(0);
		// Minutes are zero-padded only when hours are shown. 3725 gives "1:02:05", while 125 gives
		// "2:05".
		if (seconds / 3600 > 0) {
			sb.append(seconds/3600).append(':');
			seconds = seconds % 3600;
		}
		if ((seconds / 60 < 10) && sb.length() > 0) {
			sb.append('0');
		}
		sb.append(seconds/60).append(':');
		if ((seconds % 60) < 10) {
			sb.append('0');
		}
		sb.append(seconds % 60);

		return sb.toString();
	}

	private static DateFormat timeFormat;
	private static DateFormat dateFormat;
	public static String formatTime(long dateTime, Context context) {
		Date date = new Date(dateTime);
		Date now = new Date();
		// Timestamps less than 24 hours old, or in the future (negative difference), show only the
		// time; older ones show only the date.
		long hoursDiff = (now.getTime() - dateTime) / (1000*3600);
		if (hoursDiff < 24) {
			// Both formats are created from the first caller's context and kept for later calls.
			if (timeFormat == null) timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			return timeFormat.format(date);
		} else {
			if (dateFormat == null) dateFormat = android.text.format.DateFormat.getDateFormat(context);
			return dateFormat.format(date);
		}
	}
}
