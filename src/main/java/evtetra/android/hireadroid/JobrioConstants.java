package evtetra.android.hireadroid;

import java.util.regex.Pattern;

/**
 * Keyword patterns shared by the engines and Utils. Group 1 of each is the text inside the quotes
 * or the parentheses.
 */
public interface JobrioConstants {

	/** 'x' */
	Pattern QUOTES_REG = Pattern.compile("'([^']*)'");
	/** "x" */
	Pattern DBL_QUOTES_REG = Pattern.compile("\"([^\"]*)\"");
	/** title:(x) */
	Pattern TITLE_REG = Pattern.compile("title:\\(([^)]*)\\)");
	/** company:(x) */
	Pattern COMPANY_REG = Pattern.compile("company:\\(([^)]*)\\)");
}
