package ta.smestorageg.forms;

import java.util.ArrayList;

public class StringUtils {

	/** Splits s at every sep, keeping empty parts; always at least one element ("" gives [""]). */
	public static String[] getStrings(String s, char sep) {
		ArrayList<String> res = new ArrayList<String>();
		if (s == null)
			s = "";
		int start = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
			res.add(s.substring(start, i));
			start = i + 1;
		}
		res.add(s.substring(start));
		return res.toArray(new String[res.size()]);
	}
}
